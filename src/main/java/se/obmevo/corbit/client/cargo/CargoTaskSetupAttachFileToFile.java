/*
 * Setup form for the "attach file to file" Cargo task. It adds attachment path and attachment name
 * fields to the base task setup. Both fields accept macros from the full macro list, and edits
 * fire the shared invalidation listener. Values are read from the stored task XML in
 * dataModelChanged and written back in updateTask.
 */
package se.obmevo.corbit.client.cargo;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.cargo.CargoTaskAttachFileToFileModel;
import se.obmevo.corbit.common.cargo.CargoTaskGeneralModel;
import se.obmevo.corbit.common.cargo.ICargoServerDataSource;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.TextUtil;

public class CargoTaskSetupAttachFileToFile extends ACargoTaskSetup{

	
	public CargoTaskSetupAttachFileToFile() {
		super();
	}
	
	


	@Override
	protected void clearImpl() {
		// The base fields are cleared first, then the two attachment fields this subclass adds.
		super.clearImpl();
		getTextFieldAttName().clear();
		getTextFieldAttPath().clear();
	}

	
	


	@Override
	protected CargoTaskAttachFileToFileModel createTask() {
		return new CargoTaskAttachFileToFileModel();
	}

	@Override
	public void dataModelChanged(ICargoServerDataSource mod) {
		super.dataModelChanged(mod);
		// The stored setup XML is parsed into a fresh task model only to read the attachment name
		// and path. The model is then discarded.
		CargoTaskAttachFileToFileModel task = createTask();
		task.setXML(mod.getCargoTaskSetup());
		
		getTextFieldAttName().setText(task.getAttachmentName());
		getTextFieldAttPath().setText(task.getAttachmentPath());
		
		task = null;
	}

	
	
	

	protected Label getLabelAttName() {
		if(mlblAttName == null) {
			mlblAttName = new Label(TextUtil.get("cargoAttachmentName"));
		}
		return mlblAttName;
	}

	
	
	protected Label getLabelAttPath() {
		if(mlblAttPath == null) {
			mlblAttPath = new Label(TextUtil.get("cargoAttachmentPath"));
		}
		return mlblAttPath;
	}




	/**
	 * Both attachment fields are lazily created MacroTextFields over the full macro list. Each
	 * text change fires the invalidation listener, so the form notices unsaved edits.
	 */
	protected MacroTextField getTextFieldAttName() {
		if(mtfAttName == null) {
			mtfAttName = new MacroTextField(CorbitClientUtil.getMacroListFull());
			mtfAttName.textProperty().addListener(getInvalidationListener());
		}
		return mtfAttName;
	}
	
	


	protected MacroTextField getTextFieldAttPath() {
		if(mtfAttPath == null) {
			mtfAttPath = new MacroTextField(CorbitClientUtil.getMacroListFull());
			mtfAttPath.textProperty().addListener(getInvalidationListener());
		}
		return mtfAttPath;
	}
	



	@Override
	protected void updateContentImpl(GridPane pnl, int iRow) {
		// This adds three label-and-field rows: file name, attachment path, then attachment name.
		// Starting at row 2, they fill rows 2, 3 and 4, and each field grows to fill the second
		// column.
		pnl.add(getLabelFileName(), 0, iRow, 1, 1);
		pnl.add(getTextFieldFileName(), 1, iRow++, 1, 1);
		GridPane.setHgrow(getTextFieldFileName(), Priority.ALWAYS);
		GridPane.setFillWidth(getTextFieldFileName(), true);

		pnl.add(getLabelAttPath(), 0, iRow, 1, 1);
		pnl.add(getTextFieldAttPath(), 1, iRow++, 1, 1);
		GridPane.setHgrow(getTextFieldAttPath(), Priority.ALWAYS);
		GridPane.setFillWidth(getTextFieldAttPath(), true);

		pnl.add(getLabelAttName(), 0, iRow, 1, 1);
		pnl.add(getTextFieldAttName(), 1, iRow++, 1, 1);
		GridPane.setHgrow(getTextFieldAttName(), Priority.ALWAYS);
		GridPane.setFillWidth(getTextFieldAttName(), true);
	}



	@Override
	protected void updateTask(CargoTaskGeneralModel task) {
		super.updateTask(task);
		
		((CargoTaskAttachFileToFileModel)task).setAttachmentPath(getTextFieldAttPath().getText());
		((CargoTaskAttachFileToFileModel)task).setAttachmentName(getTextFieldAttName().getText());
	}

	
	
	/**
	 * These fields stay null until their getters create them.
	 */
	private Label mlblAttPath;
	private MacroTextField mtfAttPath;
	private Label mlblAttName;
	private MacroTextField mtfAttName;
}
