/*
 * Edits an update-file cargo task. It chooses whether the file is recognised by ID or by name,
 * offers an optional add-file action when the file is missing, and holds a file status, a
 * macro-enabled server location and the job and file metadata panes. The constructor groups the
 * two radios and sets up disable bindings, so only the chosen identifier's field is editable.
 * `dataModelChanged` loads the controls from the setup XML. `updateTask` writes them back, storing
 * empty strings for options that are switched off.
 */
package se.obmevo.corbit.client.cargo;

import java.util.function.Predicate;

import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.cargo.CargoTask;
import se.obmevo.corbit.common.cargo.CargoTaskGeneralModel;
import se.obmevo.corbit.common.cargo.CargoTaskUpdateFileModel;
import se.obmevo.corbit.common.cargo.ICargoServerDataSource;
import se.obmevo.corbit.common.wcomponent.action.ActionCargoModel;
import se.obmevo.fx.BToggleSwitch;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.TextUtil;

public class CargoTaskSetupUpdateFile extends ACargoTaskSetup {
	private ToggleGroup mgroupFileRecognition;
	private RadioButton mrbtnFileID;
	private RadioButton mrbtnFileName;
	private BToggleSwitch mchbAddFileIfMissing;
	private CargoActionComboBox mcmbActionAddFile;
	private Label mlblLocation;
	private MacroTextField mtfLocation;

	public CargoTaskSetupUpdateFile() {
		// Sharing one group means selecting either radio deselects the other.
		getRadioGroupFileRecognition().getToggles().add(getRadioFileRecognitionFileID());
		getRadioGroupFileRecognition().getToggles().add(getRadioFileRecognitionFileName());

		// Each label follows its field's disabled state, and that state is bound below to the
		// matching radio. A label is therefore greyed out exactly when its radio is not selected.
		getLabelFileID().disableProperty().bind(getTextFieldFileID().disableProperty());
		getLabelFileName().disableProperty().bind(getTextFieldFileName().disableProperty());

		getTextFieldFileID().disableProperty().bind(getRadioFileRecognitionFileID().selectedProperty().not());
		getTextFieldFileName().disableProperty().bind(getRadioFileRecognitionFileName().selectedProperty().not());

		// The action combo can be used only while "add file if missing" is on.
		getComboActionAddFile().disableProperty().bind(getToggleAddFileIfMissing().selectedProperty().not());
	}

	@Override
	protected void clearImpl() {
		super.clearImpl();

		getTextFieldFileName().setText("%F%%E%");
		// Selecting the name radio deselects the ID radio through the group, which disables the ID
		// field and its label.
		getRadioFileRecognitionFileName().setSelected(true);
		getToggleAddFileIfMissing().setSelected(false);
		getComboActionAddFile().setSelectedVCID("");
		getTextFieldLocation().clear();
	}

	@Override
	protected CargoTaskUpdateFileModel createTask() {
		return new CargoTaskUpdateFileModel();
	}

	@Override
	public void dataModelChanged(ICargoServerDataSource mod) {
		super.dataModelChanged(mod);
		
		CargoTaskUpdateFileModel task = createTask();
		task.setXML(mod.getCargoTaskSetup());

		getTextFieldFileID().setText(task.getFileID().trim());
		getTextFieldFileName().setText(task.getFileName().trim());

		// When neither identifier is stored, the name field falls back to the default pattern, so
		// recognition by name ends up selected.
		if (task.getFileID().isBlank() && task.getFileName().isBlank()) {
			getTextFieldFileName().setText("%F%%E%");
		}

		// Name is set first and ID second, so when both are non-blank the ID radio wins and the
		// group deselects name. For example, ID "123" with name "a.pdf" leaves ID selected, while
		// a blank ID with name "a.pdf" leaves name selected.
		getRadioFileRecognitionFileName().setSelected(!getTextFieldFileName().getText().isBlank());
		getRadioFileRecognitionFileID().setSelected(!getTextFieldFileID().getText().isBlank());

		// The switch is on exactly when an action VCID is stored; the combo gets the stored value
		// either way.
		getToggleAddFileIfMissing().setSelected(!task.getAddFileActionVCID().isBlank());
		getComboActionAddFile().setSelectedVCID(task.getAddFileActionVCID());

		getComboFileStatus().setSelectedDataID(task.getFileStatusID());

		getTextFieldLocation().setText(task.getFileLocation());

		task = null;
	}

	protected CargoActionComboBox getComboActionAddFile() {
		if (mcmbActionAddFile == null) {
			mcmbActionAddFile = new CargoActionComboBox();
			mcmbActionAddFile.setFilter(new Predicate<ActionCargoModel>() {
				@Override
				public boolean test(ActionCargoModel t) {
					// Only actions whose task is `ADD_FILE_TO_JOB` or `CREATE_JOB` are offered.
					if (t.getTask() != CargoTask.ADD_FILE_TO_JOB && t.getTask() != CargoTask.CREATE_JOB) {
						return false;
					}
					return true;
				}
			});
			mcmbActionAddFile.selectedVCIDProperty().addListener(getInvalidationListener());
		}
		return mcmbActionAddFile;
	}

	protected Label getLabelLocation() {
		if (mlblLocation == null) {
			mlblLocation = new Label(TextUtil.get("cargoFileServerLocation"));
		}
		return mlblLocation;
	}

	protected MacroTextField getTextFieldLocation() {
		if (mtfLocation == null) {
			mtfLocation = new MacroTextField(CorbitClientUtil.getMacroListFull());
			mtfLocation.textProperty().addListener(getInvalidationListener());
		}
		return mtfLocation;
	}

	private ToggleGroup getRadioGroupFileRecognition() {
		if (mgroupFileRecognition == null) {
			mgroupFileRecognition = new ToggleGroup();
		}
		return mgroupFileRecognition;
	}

	private RadioButton getRadioFileRecognitionFileID() {

		if (mrbtnFileID == null) {
			mrbtnFileID = new RadioButton();
			// The radios take their captions from the file ID and file name labels. Those labels
			// are not placed in the grid; the radios occupy column 0 in their place.
			mrbtnFileID.textProperty().bind(getLabelFileID().textProperty());
			mrbtnFileID.selectedProperty().addListener(getInvalidationListener());
		}
		return mrbtnFileID;
	}

	private RadioButton getRadioFileRecognitionFileName() {

		if (mrbtnFileName == null) {
			mrbtnFileName = new RadioButton();
			mrbtnFileName.textProperty().bind(getLabelFileName().textProperty());
			mrbtnFileName.selectedProperty().addListener(getInvalidationListener());
		}
		return mrbtnFileName;

	}

	public BToggleSwitch getToggleAddFileIfMissing() {
		if (mchbAddFileIfMissing == null) {
			mchbAddFileIfMissing = new BToggleSwitch();
			mchbAddFileIfMissing.setText(TextUtil.get("cargoAddFileIfMissing"));
			mchbAddFileIfMissing.selectedProperty().addListener(getInvalidationListener());
		}
		return mchbAddFileIfMissing;
	}

	@Override
	protected void updateContentImpl(GridPane pnl, int iRow) {

		// Rows in order are: ID, name, add-if-missing switch with action combo, status spanning
		// both columns, location, job metadata, then file metadata. Starting at `iRow` 2, these
		// fall on rows 2 through 8.
		pnl.add(getRadioFileRecognitionFileID(), 0, iRow, 1, 1);
		pnl.add(getTextFieldFileID(), 1, iRow++, 1, 1);
		GridPane.setHgrow(getTextFieldFileID(), Priority.ALWAYS);
		GridPane.setFillWidth(getTextFieldFileID(), true);
		pnl.add(getRadioFileRecognitionFileName(), 0, iRow, 1, 1);
		pnl.add(getTextFieldFileName(), 1, iRow++, 1, 1);
		GridPane.setHgrow(getTextFieldFileName(), Priority.ALWAYS);
		GridPane.setFillWidth(getTextFieldFileName(), true);

		pnl.add(getToggleAddFileIfMissing(), 0, iRow, 1, 1);
		pnl.add(getComboActionAddFile(), 1, iRow++, 1, 1);

		pnl.add(getComboFileStatus(), 0, iRow++, 2, 1);

		pnl.add(getLabelLocation(), 0, iRow, 1, 1);
		pnl.add(getTextFieldLocation(), 1, iRow++, 1, 1);
		GridPane.setHgrow(getLabelLocation(), Priority.ALWAYS);
		GridPane.setHgrow(getTextFieldLocation(), Priority.ALWAYS);
		GridPane.setFillWidth(getTextFieldLocation(), true);

		pnl.add(getSetupJobMetadata(), 0, iRow++, 2, 1);
		GridPane.setHgrow(getSetupJobMetadata(), Priority.ALWAYS);
		GridPane.setFillWidth(getSetupJobMetadata(), true);

		pnl.add(getSetupFileMetadata(), 0, iRow++, 2, 1);
		GridPane.setHgrow(getSetupFileMetadata(), Priority.ALWAYS);
		GridPane.setFillWidth(getSetupFileMetadata(), true);

	}

	@Override
	protected void updateTask(CargoTaskGeneralModel task) {
		// An unselected radio stores an empty string, so only one identifier is kept. Likewise the
		// add-file action is stored as empty while the switch is off, even if the combo still
		// shows a selection.
		super.updateTask(task);
		((CargoTaskUpdateFileModel) task)
				.setFileName(getRadioFileRecognitionFileName().isSelected() ? getTextFieldFileName().getText() : "");
		((CargoTaskUpdateFileModel) task)
				.setFileID(getRadioFileRecognitionFileID().isSelected() ? getTextFieldFileID().getText() : "");

		((CargoTaskUpdateFileModel) task).setAddFileActionVCID(
				getToggleAddFileIfMissing().isSelected() ? getComboActionAddFile().getSelectedVCID() : "");

		((CargoTaskUpdateFileModel) task).setFileStatusID(getComboFileStatus().getSelectedDataID());

		((CargoTaskUpdateFileModel) task).setFileLocation(getTextFieldLocation().getText());
	}
}
