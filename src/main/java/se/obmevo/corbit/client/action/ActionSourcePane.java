/*
 * Lets the user choose where an action's source comes from, either a default source or an external
 * file path. There are two radio buttons in a toggle group, and the external file option also has
 * a text field. A source type property stays in step with the selection in both directions: its
 * listener selects the matching radio, and the group's listener writes the selected radio back to
 * the property. Changes to the property, the radios and the path reach the invalidation listener
 * inherited from AChangePane. setSource loads a model with the listeners paused and then fires one
 * compulsory change.
 */
package se.obmevo.corbit.client.action;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.WorkflowActionSourceModel;
import se.obmevo.corbit.common.WorkflowActionSourceType;
import se.obmevo.fx.AChangePane;
import se.obmevo.fx.control.MacroBrowseTextField;

public class ActionSourcePane extends AChangePane {

	public ActionSourcePane(boolean fShowDefault, boolean fShowExternalFile) {
		super();
		getChildren().add(getGrid());
		setShowDefault(fShowDefault);
		setShowExternalFile(fShowExternalFile);
		
		// Select the initial source type
		if (fShowExternalFile) {
			setSourceType(WorkflowActionSourceType.EXTERNAL_FILE);
		}
		else if (fShowDefault) {
			setSourceType(WorkflowActionSourceType.DEFAULT);
		}
	}
	
	
	//---------------------------------------------------------------------------------------------------------
	// Methods
	//---------------------------------------------------------------------------------------------------------

	
	@Override
	protected void clearImpl() {
		// Setup GUI
		getInputExternalFile().setText("");
		// Selecting the default radio makes the group listener set the type to DEFAULT.
		getRadioDefault().setSelected(true);
	}
	
	
	public StringProperty defaultTextProperty() {
		return getRadioDefault().textProperty();
	}
	
	
	public StringProperty externalFilePathProperty() {
		return getInputExternalFile().textProperty();
	}
	
	
	public StringProperty externalFileTextProperty() {
		return getRadioExternalFile().textProperty();
	}
	
	
	public String getExternalFilePath() {
		return getInputExternalFile().getText();
	}
	
	
	/**
	 * @return the mpnlGrid
	 */
	public final GridPane getGrid() {
		// The padding and gaps are fixed values, set once when the grid is first built.
		if (mpnlGrid == null) {
			mpnlGrid = new GridPane();
			mpnlGrid.setMaxWidth(Double.MAX_VALUE);
			mpnlGrid.setPadding(new Insets(21, 21, 21, 21));
			mpnlGrid.setHgap(13);
			mpnlGrid.setVgap(8);
		}
		return mpnlGrid;
	}


	private MacroBrowseTextField getInputExternalFile() {
		if (mtfExternalFile == null) {
			mtfExternalFile = new MacroBrowseTextField(CorbitClientUtil.getMacroListFull());
			// Typing in the path counts as a change of the pane.
			mtfExternalFile.textProperty().addListener(getInvalidationListener());
			mtfExternalFile.setFileSelector(true);
			GridPane.setHgrow(mtfExternalFile, Priority.ALWAYS);
			mtfExternalFile.setMaxWidth(Double.MAX_VALUE);
		}
		
		return mtfExternalFile;
	}


	/**
	 * @return the mrbtnDefault
	 */
	private RadioButton getRadioDefault() {
		if (mrbtnDefault == null) {
			mrbtnDefault = new RadioButton();
			mrbtnDefault.selectedProperty().addListener(getInvalidationListener());
			GridPane.setFillWidth(mrbtnDefault, false);
			GridPane.setHalignment(mrbtnDefault, HPos.LEFT);
		}
		return mrbtnDefault;
	}


	/**
	 * @return the mrbtnExternalFile
	 */
	private RadioButton getRadioExternalFile() {
		if (mrbtnExternalFile == null) {
			mrbtnExternalFile = new RadioButton();
			mrbtnExternalFile.selectedProperty().addListener(getInvalidationListener());
			GridPane.setFillWidth(mrbtnExternalFile, false);
			GridPane.setHalignment(mrbtnExternalFile, HPos.LEFT);
		}
		return mrbtnExternalFile;
	}


	private ToggleGroup getRadioGroup() {
		if (mgroup == null) {
			mgroup = new ToggleGroup();
			// Any selection other than the default radio, including no selection, maps to
			// EXTERNAL_FILE. The two-way sync stops because a property set to its current value
			// and a toggle that is already selected do not fire again.
			mgroup.selectedToggleProperty().addListener((prop) -> {
				sourceTypeProperty().set(getRadioDefault().isSelected() ? WorkflowActionSourceType.DEFAULT : WorkflowActionSourceType.EXTERNAL_FILE);
			});
		}
		
		return mgroup;
	}

	
	/**
	 * Each call returns a new model built from the current UI state.
	 */
	public WorkflowActionSourceModel getSource() {
		WorkflowActionSourceModel source = new WorkflowActionSourceModel();
		source.setSourceType(getSourceType());
		source.setExternalFilePath(getExternalFilePath());
		return source;
	}
	
	
	
	/**
	 * @return the source type depending on what radio button is selected.
	 */
	public WorkflowActionSourceType getSourceType() {
		// Can be null when neither option was shown at construction.
		return sourceTypeProperty().get();
	}
	
	
	public void setExternalFile(String strPath) {
		// Setting the path from code does not report it as a user change.
		getInvalidationListener().setEnabled(false);
		getInputExternalFile().setText(strPath == null ? "" : strPath);
		getInvalidationListener().setEnabled(true);
	}
	
	
	public void setSource(WorkflowActionSourceModel source) {
		getInvalidationListener().setEnabled(false);
		getCompulsoryListener().setEnabled(false);
		// A null source loads as DEFAULT with an empty path. setExternalFile turns the
		// invalidation listener back on itself, so it is already on again after this step.
		setSourceType(source == null ? WorkflowActionSourceType.DEFAULT : source.getSourceType());
		setExternalFile(source == null ? "" : source.getExternalFilePath());
		getInvalidationListener().setEnabled(true);
		getCompulsoryListener().setEnabled(true);
		// One compulsory change is fired after the whole model is loaded, instead of one per
		// field.
		this.fireCompulsoryChange();
	}
	
	
	/**
	 * Determine if to show source "Default" radio button.
	 * @param fShowDefault - true to show it, false to hide
	 */
	public void setShowDefault(boolean fShowDefault) {
		// Update dependent on state requested and state in GUI
		if (fShowDefault && getRadioDefault().getParent() == null) {
			getGrid().add(getRadioDefault(), 0, INDEX_DEFAULT, 2, 1);
			getRadioGroup().getToggles().add(getRadioDefault());
		}
		else if (!fShowDefault) {
			getGrid().getChildren().remove(getRadioDefault());
			getRadioGroup().getToggles().remove(getRadioDefault());
		}
	}


	/**
	 * Determine if to show source "External File" including radio button and input control.
	 * @param fShowExternalFile - true to show it, false to hide
	 */
	public void setShowExternalFile(boolean fShowExternalFile) {
		// Update dependent on state requested and state in GUI
		if (fShowExternalFile && getRadioExternalFile().getParent() == null) {
			// The radio goes in column 0 and the path field in column 1 of the same row.
			getGrid().add(getRadioExternalFile(), 0, INDEX_EXTERNAL_FILE, 1, 1);
			getGrid().add(getInputExternalFile(), 1, INDEX_EXTERNAL_FILE, 1, 1);
			getRadioGroup().getToggles().add(getRadioExternalFile());
		}
		else if (!fShowExternalFile) {
			getGrid().getChildren().remove(getRadioExternalFile());
			getGrid().getChildren().remove(getInputExternalFile());
			getRadioGroup().getToggles().remove(getRadioExternalFile());
		}
	}
	
	
	/**
	 * Set the source type, which selects the matching radio button.
	 * @param type
	 */
	public void setSourceType(WorkflowActionSourceType type) {
		sourceTypeProperty().set(type);
	}
	
	
	/**
	 * Property for the source type.
	 */
	public ObjectProperty<WorkflowActionSourceType> sourceTypeProperty() {
		if (mpropSourceType == null) {
			// Setup
			mpropSourceType = new SimpleObjectProperty<WorkflowActionSourceType>(this, "source type");
			mpropSourceType.addListener((prop, oldV, newV) -> {
				// Both DEFAULT and null select the default radio.
				getRadioGroup().selectToggle(WorkflowActionSourceType.EXTERNAL_FILE == newV ? getRadioExternalFile() : getRadioDefault());
			});
			mpropSourceType.addListener(getInvalidationListener());
		}
		
		return mpropSourceType;
	}

	
	//---------------------------------------------------------------------------------------------------------
	// Members
	//---------------------------------------------------------------------------------------------------------
	
	// Constants
	private int INDEX_DEFAULT = 0;
	/**
	 * These are the grid row indices for the default row and the external file row.
	 */
	private int INDEX_EXTERNAL_FILE = 1;
	
	// Properties
	private ObjectProperty<WorkflowActionSourceType> mpropSourceType;

	// Controls
	private GridPane mpnlGrid;
	private ToggleGroup mgroup;
	private RadioButton mrbtnDefault;
	private RadioButton mrbtnExternalFile;
	private MacroBrowseTextField mtfExternalFile;
	
}
