/*
 * Setup form for the "add file to job" Cargo task: job ID, file status, and job and file metadata.
 * Settings come in as task XML from the data source and go out through updateTask.
 */
package se.obmevo.corbit.client.cargo;

import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import se.obmevo.corbit.common.cargo.CargoTaskAddFileToJobModel;
import se.obmevo.corbit.common.cargo.CargoTaskGeneralModel;
import se.obmevo.corbit.common.cargo.ICargoServerDataSource;

public class CargoTaskSetupAddFileToJob extends ACargoTaskSetup{


	@Override
	protected void clearImpl() {
		super.clearImpl();
	}
	
	
	
	@Override
	protected CargoTaskAddFileToJobModel createTask() {
		return new CargoTaskAddFileToJobModel();
	}

	@Override
	public void dataModelChanged(ICargoServerDataSource mod) {
		super.dataModelChanged(mod);
		// A throwaway task model is used only to parse the stored setup XML. The file status ID is
		// then read from it and selected in the combo.
		CargoTaskAddFileToJobModel task = createTask();
		task.setXML(mod.getCargoTaskSetup());
		
		getComboFileStatus().setSelectedDataID(task.getFileStatusID());
		
		task = null;
	}

	@Override
	protected void updateContentImpl(GridPane pnl, int iRow) {
		// Post-increment puts the label and field on the same row and then moves to the next one.
		// Starting at row 3, the job ID takes row 3, the status combo row 4, job metadata row 5
		// and file metadata row 6.
		pnl.add(getLabelJobID(), 0, iRow, 1, 1);
		pnl.add(getTextFieldJobID(), 1, iRow++, 1, 1);
		GridPane.setHgrow(getTextFieldJobID(), Priority.ALWAYS);
		GridPane.setFillWidth(getTextFieldJobID(), true);
		
		// The status combo spans both columns, just like the two metadata setups below it.
		pnl.add(getComboFileStatus(), 0, iRow++, 2, 1);
		
		pnl.add(getSetupJobMetadata(), 0, iRow++, 2, 1);
		GridPane.setHgrow(getSetupJobMetadata(), Priority.ALWAYS);
		GridPane.setFillWidth(getSetupJobMetadata(), true);
		
		pnl.add(getSetupFileMetadata(), 0, iRow++, 2, 1);
		GridPane.setHgrow(getSetupFileMetadata(), Priority.ALWAYS);
		GridPane.setFillWidth(getSetupFileMetadata(), true);
	
	}



	@Override
	protected void updateTask(CargoTaskGeneralModel task) {
		super.updateTask(task);
		
		((CargoTaskAddFileToJobModel)task).setFileStatusID(getComboFileStatus().getSelectedDataID());
	}

	
}
