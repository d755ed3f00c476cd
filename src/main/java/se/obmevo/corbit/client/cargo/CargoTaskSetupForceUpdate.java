/*
 * Edits a force-update cargo task made of a job ID and a file ID, using the label and text-field
 * pairs inherited from the base setup. `dataModelChanged` parses the setup XML into a new model
 * and fills both fields. `updateTask` writes the field text back.
 */
package se.obmevo.corbit.client.cargo;

import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import se.obmevo.corbit.common.cargo.CargoTaskForceUpdateModel;
import se.obmevo.corbit.common.cargo.CargoTaskGeneralModel;
import se.obmevo.corbit.common.cargo.ICargoServerDataSource;

public class CargoTaskSetupForceUpdate extends ACargoTaskSetup {

	@Override
	protected void clearImpl() {
		super.clearImpl();
	}

	@Override
	protected CargoTaskForceUpdateModel createTask() {
		return new CargoTaskForceUpdateModel();
	}

	@Override
	public void dataModelChanged(ICargoServerDataSource mod) {
		super.dataModelChanged(mod);
		
		CargoTaskForceUpdateModel task = createTask();
		task.setXML(mod.getCargoTaskSetup());
		getTextFieldFileID().setText(task.getFileID());
		getTextFieldJobID().setText(task.getJobID());
		task = null;
	}

	@Override
	protected void updateContentImpl(GridPane pnl, int iRow) {

		// Two rows, job ID then file ID, with the label in column 0 and a text field in column 1
		// that takes the spare width.
		pnl.add(getLabelJobID(), 0, iRow, 1, 1);
		pnl.add(getTextFieldJobID(), 1, iRow++, 1, 1);
		GridPane.setHgrow(getTextFieldJobID(), Priority.ALWAYS);
		GridPane.setFillWidth(getTextFieldJobID(), true);

		pnl.add(getLabelFileID(), 0, iRow, 1, 1);
		pnl.add(getTextFieldFileID(), 1, iRow++, 1, 1);
		GridPane.setHgrow(getTextFieldFileID(), Priority.ALWAYS);
		GridPane.setFillWidth(getTextFieldFileID(), true);
		
	}

	@Override
	protected void updateTask(CargoTaskGeneralModel task) {
		// The task must be a `CargoTaskForceUpdateModel`, or the casts throw `ClassCastException`.
		super.updateTask(task);
		((CargoTaskForceUpdateModel) task).setJobID(getTextFieldJobID().getText());
		((CargoTaskForceUpdateModel) task).setFileID(getTextFieldFileID().getText());
	}

}
