/*
 * Edits the general part of a cargo task: job ID, file ID and file name text fields, job and file
 * status combos, a profile combo, and job and file metadata row lists. dataModelChanged parses the
 * data source's task XML into these controls, and updateToDataModel reads them back through
 * updateTask into a new task and stores its XML, so the two paths must cover the same fields. The
 * server bridge property supplies the combo lists and metadata, and its connection check drives
 * the combos' loading state. Controls are created lazily by their getters, and each one reports
 * edits to the inherited invalidation listener. Layout is left to subclasses.
 */
package se.obmevo.corbit.client.cargo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.cargo.CargoMetadataModel;
import se.obmevo.corbit.common.cargo.CargoTaskGeneralModel;
import se.obmevo.corbit.common.cargo.ICargoServerDataSource;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.TextUtil;

public abstract class ACargoTaskSetup extends CargoTaskSetupPane  {

	private Label mlblJobID, mlblFileID, mlblFileName;
	private MacroTextField mtfJobID, mtfFileID, mtfFileName;

	private CargoStatusComboBox mcmbJobStatus, mcmbFileStatus;
	
	private CargoProfileComboBox mcmbProfile;

	private CargoMetaEditPane mpnlMetaJob, mpnlMetaFile;

	private CargoMetadataRowList mpnlMetadataJob, mpnlMetadataFile;

	/**
	 * Transient and created lazily; the listener registered in the constructor rewires every combo
	 * and metadata pane whenever the bridge changes.
	 */
	private transient ObjectProperty<CargoServerBridge> mpropBridge;

	public ACargoTaskSetup() {
		super();

		serverBridgeProperty().addListener((obs, oldV, newV) -> {

			// Unbinding first means that when the bridge becomes null, the combos stop following
			// the old bridge's connection check.
			getComboFileStatus().loadingProperty().unbind();
			getComboJobStatus().loadingProperty().unbind();
			getComboProfile().loadingProperty().unbind();

			if (newV != null) {
				getComboFileStatus().loadingProperty().bind(newV.checkingConnectionProperty());
				getComboJobStatus().loadingProperty().bind(newV.checkingConnectionProperty());
				getComboProfile().loadingProperty().bind(newV.checkingConnectionProperty());
			}
			
			// A bridge with no job statuses yet has its connection checked. The combos and panes
			// are emptied before that, and setting null ahead of the lists below makes each
			// data-list change listener run even if the same list instance comes back.
			if (newV != null && newV.jobStatuses().isEmpty()) {
				getComboFileStatus().setDataList(null);
				getComboJobStatus().setDataList(null);
				getComboProfile().setDataList(null);
				getPaneFileMetadata().setMetadata(null);
				getPaneJobMetadata().setMetadata(null);
				newV.checkConnection();
			}

			// Without a bridge, empty lists are set rather than null.
			getComboFileStatus().setDataList(newV == null ? FXCollections.observableArrayList() : newV.fileStatusesSorted());
			getComboJobStatus().setDataList(newV == null ? FXCollections.observableArrayList() : newV.jobStatusesSorted());
			getComboProfile().setDataList(newV == null ? FXCollections.observableArrayList() : newV.profilesSorted());
			getPaneFileMetadata().setMetadata(newV == null ? FXCollections.observableArrayList() : newV.fileMetadataSorted());
			getPaneJobMetadata().setMetadata(newV == null ? FXCollections.observableArrayList() : newV.jobMetadataSorted());

		});
	}
	
	/**
	 * Clears only the three text fields; the combos and metadata rows keep their state.
	 */
	protected void clearImpl() {
		getTextFieldJobID().clear();
		getTextFieldFileID().clear();
		getTextFieldFileName().clear();
	}

	/**
	 * Both the reading and the writing path use this, so an override changes the task type for
	 * both.
	 */
	protected CargoTaskGeneralModel createTask() {
		return new CargoTaskGeneralModel();
	}

	@Override
	public void dataModelChanged(ICargoServerDataSource mod) {
		super.dataModelChanged(mod);
		CargoTaskGeneralModel task = createTask();
		// The stored setup XML is parsed into a fresh task on each call, and the fields and rows
		// below are overwritten from it.
		task.setXML(mod.getCargoTaskSetup());

		getTextFieldJobID().setText(task.getJobID());
		getTextFieldFileID().setText(task.getFileID());
		getTextFieldFileName().setText(task.getFileName());

		CargoMetadataRow row = null;
		int iRows = task.jobMetadata().size();
		int iRowIndex = 0;
		for (CargoMetadataModel item : task.jobMetadata()) {
			// Rows are reused by position and only missing ones are created: with 3 rows and 1 job
			// entry, row 0 is refilled and rows 1 to 2 are removed; with 1 row and 3 entries, row
			// 0 is refilled and two new rows are appended.
			row = getPaneJobMetadata().getItems().size() > iRowIndex ? getPaneJobMetadata().getItems().get(iRowIndex) : new CargoMetadataRow(getPaneJobMetadata());
			row.setMetadata((CargoMetadataModel) item.createEditableCopy());
			if (getPaneJobMetadata().getItems().size() <= iRowIndex)
				getPaneJobMetadata().getItems().add(row);
			iRowIndex++;
		}
		// Drops rows past the task's entry count; when the counts are equal the range is empty.
		getPaneJobMetadata().getItems().remove(iRows, getPaneJobMetadata().getItems().size());

		iRows = task.fileMetadata().size();
		iRowIndex = 0;
		// The file metadata uses the same reuse scheme as the job metadata above.
		for (CargoMetadataModel item : task.fileMetadata()) {
			row = getPaneFileMetadata().getItems().size() > iRowIndex ? getPaneFileMetadata().getItems().get(iRowIndex) : new CargoMetadataRow(getPaneFileMetadata());
			row.setMetadata((CargoMetadataModel) item.createEditableCopy());
			if (getPaneFileMetadata().getItems().size() <= iRowIndex)
				getPaneFileMetadata().getItems().add(row);
			iRowIndex++;
		}
		getPaneFileMetadata().getItems().remove(iRows, getPaneFileMetadata().getItems().size());

		row = null;

		task = null;
	}

	protected CargoStatusComboBox getComboFileStatus() {
		if (mcmbFileStatus == null) {
			mcmbFileStatus = new CargoStatusComboBox();
			mcmbFileStatus.titleProperty().set(TextUtil.get("cargoFileStatus"));
			// Status combos report changes of the selected ID, while the profile combo reports
			// changes of the selected object.
			mcmbFileStatus.selectedDataIDProperty().addListener(getInvalidationListener());
		}

		return mcmbFileStatus;

	}

	protected CargoStatusComboBox getComboJobStatus() {
		if (mcmbJobStatus == null) {
			mcmbJobStatus = new CargoStatusComboBox();
			mcmbJobStatus.titleProperty().set(TextUtil.get("cargoJobStatus"));
			mcmbJobStatus.selectedDataIDProperty().addListener(getInvalidationListener());
		}

		return mcmbJobStatus;

	}

	protected CargoProfileComboBox getComboProfile() {
		if (mcmbProfile == null) {
			mcmbProfile = new CargoProfileComboBox();
			mcmbProfile.valueProperty().addListener(getInvalidationListener());
		}
		
		return mcmbProfile;
	}

	protected Label getLabelFileID() {
		if (mlblFileID == null)
			mlblFileID = new Label(TextUtil.get("cargoFileID"));
		return mlblFileID;
	}

	protected Label getLabelFileName() {
		if (mlblFileName == null)
			mlblFileName = new Label(TextUtil.get("cargoFileName"));
		return mlblFileName;
	}

	protected Label getLabelJobID() {
		if (mlblJobID == null)
			mlblJobID = new Label(TextUtil.get("cargoJobID"));
		return mlblJobID;
	}

	protected CargoMetadataRowList getPaneFileMetadata() {
		if (mpnlMetadataFile == null) {
			// The row factory reads the field when it is called, which gives each new row its
			// owning list; the job list passes true here where this one passes false.
			mpnlMetadataFile = new CargoMetadataRowList(this, list -> new CargoMetadataRow(mpnlMetadataFile), false);
			// A newer change time on the row list counts as an edit of the task.
			mpnlMetadataFile.latestChangeTimeProperty().addListener(getInvalidationListener());
		}
		return mpnlMetadataFile;
	}

	protected CargoMetadataRowList getPaneJobMetadata() {

		if (mpnlMetadataJob == null) {
			mpnlMetadataJob = new CargoMetadataRowList(this, list -> new CargoMetadataRow(mpnlMetadataJob), true);
			mpnlMetadataJob.latestChangeTimeProperty().addListener(getInvalidationListener());
		}
		return mpnlMetadataJob;
	}

	protected CargoMetaEditPane getSetupFileMetadata() {
		if (mpnlMetaFile == null) {

			mpnlMetaFile = new CargoMetaEditPane(false, getPaneFileMetadata());

			// An unbounded maximum width lets the pane grow to whatever width its parent offers.
			mpnlMetaFile.setMaxWidth(Double.MAX_VALUE);
		}

		return mpnlMetaFile;
	}

	protected CargoMetaEditPane getSetupJobMetadata() {
		if (mpnlMetaJob == null) {

			mpnlMetaJob = new CargoMetaEditPane(true, getPaneJobMetadata());

			mpnlMetaJob.setMaxWidth(Double.MAX_VALUE);
		}

		return mpnlMetaJob;
	}

	protected MacroTextField getTextFieldFileID() {
		if (mtfFileID == null) {
			// Each text field offers the full macro list and reports every text change.
			mtfFileID = new MacroTextField(CorbitClientUtil.getMacroListFull());
			mtfFileID.textProperty().addListener(getInvalidationListener());
		}

		return mtfFileID;
	}

	protected MacroTextField getTextFieldFileName() {
		if (mtfFileName == null) {
			mtfFileName = new MacroTextField(CorbitClientUtil.getMacroListFull());
			mtfFileName.textProperty().addListener(getInvalidationListener());
		}

		return mtfFileName;
	}

	protected MacroTextField getTextFieldJobID() {
		if (mtfJobID == null) {
			mtfJobID = new MacroTextField(CorbitClientUtil.getMacroListFull());
			mtfJobID.textProperty().addListener(getInvalidationListener());
		}
		
		return mtfJobID;

	}

	public ObjectProperty<CargoServerBridge> serverBridgeProperty() {
		if (mpropBridge == null)
			mpropBridge = new SimpleObjectProperty<>(this, "Bridge");
		return mpropBridge;
	}

	@Override
	protected void updateContent(GridPane pnl) {
		// Layout always starts at grid row 0 and is done entirely by the subclass.
		int iRow = 0;

		updateContentImpl(pnl, iRow);
	}

	protected abstract void updateContentImpl(GridPane pnl, int iRow);

	/**
	 * Reverses dataModelChanged: it writes the text fields, then the row metadata in display order
	 * under the list keys jobMetadataList and fileMetadataList.
	 */
	protected void updateTask(CargoTaskGeneralModel task) {

		task.setJobID(getTextFieldJobID().getText());
		task.setFileID(getTextFieldFileID().getText());
		task.setFileName(getTextFieldFileName().getText());

		List<CargoMetadataModel> lstM = new ArrayList<>();
		for (CargoMetadataRow row : getPaneJobMetadata().getItems()) {
			lstM.add(row.getMetadata());
		}
		task.setList("jobMetadataList", lstM);

		lstM = new ArrayList<>();
		for (CargoMetadataRow row : getPaneFileMetadata().getItems()) {
			lstM.add(row.getMetadata());
		}
		task.setList("fileMetadataList", lstM);

	}

	@Override
	public void updateToDataModel(ICargoServerDataSource mod) {
		// The new task is built only from the controls, so nothing from the previously stored XML
		// is kept unless the controls still hold it.
		CargoTaskGeneralModel task = createTask();
		updateTask(task);
		// If serializing or storing throws IOException, the stack trace is printed and the method
		// returns normally, so callers are not told and the data source may keep its old setup.
		try {
			mod.setCargoTaskSetup(task.toXML());
		} catch (IOException e) {

			e.printStackTrace();
		}
		task = null;
	}
}
