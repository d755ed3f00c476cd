/*
 * Builds a grid of destination inputs whose rows are chosen by show flags. Every edit of any input
 * reaches the invalidation listener inherited from AChangePane. getDestination and setDestination
 * copy values between the inputs and a DestinationModel. Row labels are bound to text properties,
 * so callers can set or change label texts after construction. Only the root folder and keep
 * folder structure flags can change later, and each change rebuilds the grid.
 */
package se.obmevo.corbit.client.action;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import se.obmevo.DestinationModel;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.fx.AChangePane;
import se.obmevo.fx.BToggleSwitch;
import se.obmevo.fx.control.MacroBrowseTextField;
import se.obmevo.fx.control.MacroTextField;

/**
 * Inputs for an action's destination: root folder, routing folder, safety local folder, file name,
 * overwrite and keep folder structure. Each can be left out; the labels come from the text
 * properties.
 */
public class DestinationPane extends AChangePane
{
	/**
	 * All label texts start empty; callers set them through the matching ...TextProperty
	 * accessors, and labels and toggles follow through bindings.
	 */
	private final StringProperty mpropRootFolderText = new SimpleStringProperty(this, "root folder text", "");
	private final StringProperty mpropRoutingFolderText = new SimpleStringProperty(this, "routing folder text", "");
	private final StringProperty mpropSafetyLocalFolderText = new SimpleStringProperty(this, "safety local folder text", "");
	private final StringProperty mpropFileNameText = new SimpleStringProperty(this, "file name text", "");
	private final StringProperty mpropOverwriteText = new SimpleStringProperty(this, "overwrite text", "");
	private final StringProperty mpropKeepFolderStructureText = new SimpleStringProperty(this, "keep folder structure text", "");

	/**
	 * Non-final, like the keep folder structure flag, because setShowRootFolder can change it and
	 * relayout; the other flags are fixed by the constructor.
	 */
	private boolean mfShowRootFolder;
	private final boolean mfShowRoutingFolder;
	private final boolean mfShowSafetyLocalFolder;
	private final boolean mfShowFileName;
	private final boolean mfShowOverwrite;
	private boolean mfShowKeepFolderStructure;

	/**
	 * Column 0 holds labels and column 1 holds inputs; toggles use column 1 only.
	 */
	private final GridPane mpnlMain = new GridPane();
	/**
	 * The two browse fields get the basic macro list from CorbitClientUtil, while routing folder
	 * and file name get the full list.
	 */
	private final MacroBrowseTextField mtfRootFolder = new MacroBrowseTextField(CorbitClientUtil.getMacroListBasic());
	private final MacroTextField mtfRoutingFolder = new MacroTextField(CorbitClientUtil.getMacroListFull());
	private final MacroBrowseTextField mtfSafetyLocalFolder = new MacroBrowseTextField(CorbitClientUtil.getMacroListBasic());
	private final MacroTextField mtfFileName = new MacroTextField(CorbitClientUtil.getMacroListFull());
	private final BToggleSwitch mtoggleOverwrite = new BToggleSwitch();
	private final BToggleSwitch mtoggleKeepFolderStructure = new BToggleSwitch();

	public DestinationPane(boolean fShowRootFolder, boolean fShowRoutingFolder, boolean fShowSafetyLocalFolder, boolean fShowFileName, boolean fShowOverwrite,
			boolean fShowKeepFolderStructure)
	{
		mfShowRootFolder = fShowRootFolder;
		mfShowRoutingFolder = fShowRoutingFolder;
		mfShowSafetyLocalFolder = fShowSafetyLocalFolder;
		mfShowFileName = fShowFileName;
		mfShowOverwrite = fShowOverwrite;
		mfShowKeepFolderStructure = fShowKeepFolderStructure;

		getStyleClass().add("destination-container");
		mpnlMain.setHgap(8.0d);
		mpnlMain.setVgap(8.0d);
		mpnlMain.setMaxWidth(Double.MAX_VALUE);
		// Lets the text inputs take any extra width in column 1 instead of staying at their
		// preferred width.
		for (Node node : new Node[] { mtfRootFolder, mtfRoutingFolder, mtfSafetyLocalFolder, mtfFileName })
		{
			GridPane.setHgrow(node, Priority.ALWAYS);
		}
		// Text inputs and toggles all report to the same listener; what a change triggers is
		// decided in AChangePane.
		mtfRootFolder.textProperty().addListener(getInvalidationListener());
		mtfRoutingFolder.textProperty().addListener(getInvalidationListener());
		mtfSafetyLocalFolder.textProperty().addListener(getInvalidationListener());
		mtfFileName.textProperty().addListener(getInvalidationListener());
		mtoggleOverwrite.selectedProperty().addListener(getInvalidationListener());
		mtoggleKeepFolderStructure.selectedProperty().addListener(getInvalidationListener());
		// The toggles show their own text, so they need no label in column 0.
		mtoggleOverwrite.textProperty().bind(mpropOverwriteText);
		mtoggleKeepFolderStructure.textProperty().bind(mpropKeepFolderStructureText);
		getChildren().add(mpnlMain);
		// First layout with the constructor's flags; later calls come from the show setters.
		layoutInputs();
	}

	/**
	 * Rows are packed with no gaps: with root folder hidden and routing folder, file name and
	 * overwrite shown, routing folder goes to row 0, file name to row 1 and the overwrite toggle
	 * to row 2. Inputs are reused and only reattached, so their values survive a relayout.
	 */
	private void layoutInputs()
	{
		// Clearing first is needed because adding a node that is already a child of the grid fails
		// in JavaFX.
		mpnlMain.getChildren().clear();
		int iRow = 0;
		if (mfShowRootFolder)
			mpnlMain.addRow(iRow++, createLabel(mpropRootFolderText), mtfRootFolder);
		if (mfShowRoutingFolder)
			mpnlMain.addRow(iRow++, createLabel(mpropRoutingFolderText), mtfRoutingFolder);
		if (mfShowSafetyLocalFolder)
			mpnlMain.addRow(iRow++, createLabel(mpropSafetyLocalFolderText), mtfSafetyLocalFolder);
		if (mfShowFileName)
			mpnlMain.addRow(iRow++, createLabel(mpropFileNameText), mtfFileName);
		if (mfShowOverwrite)
			mpnlMain.add(mtoggleOverwrite, 1, iRow++);
		if (mfShowKeepFolderStructure)
			mpnlMain.add(mtoggleKeepFolderStructure, 1, iRow++);
	}

	/**
	 * A fresh label is made on each layout; the binding keeps its text in step with the property.
	 */
	private static Label createLabel(StringProperty propText)
	{
		Label lbl = new Label();
		lbl.textProperty().bind(propText);
		return lbl;
	}

	/**
	 * Each reset that changes a value fires the invalidation listener like a user edit would.
	 */
	@Override
	protected void clearImpl()
	{
		mtfRootFolder.clear();
		mtfRoutingFolder.clear();
		mtfSafetyLocalFolder.clear();
		mtfFileName.clear();
		mtoggleOverwrite.setSelected(false);
		mtoggleKeepFolderStructure.setSelected(false);
	}

	/**
	 * Builds a new model on each call from the fields' current values, whether or not their rows
	 * are shown, so hidden inputs still contribute what they hold.
	 */
	public DestinationModel getDestination()
	{
		DestinationModel dest = new DestinationModel();
		dest.setRootFolder(mtfRootFolder.getText());
		dest.setRoutingFolder(mtfRoutingFolder.getText());
		dest.setFileName(mtfFileName.getText());
		dest.setOverwrite(mtoggleOverwrite.isSelected());
		dest.setKeepFolderStructure(mtoggleKeepFolderStructure.isSelected());
		return dest;
	}

	/**
	 * A null destination resets the fields to empty text and the toggles to off.
	 */
	public void setDestination(DestinationModel dest)
	{
		mtfRootFolder.setText(dest == null ? "" : dest.getRootFolder());
		mtfRoutingFolder.setText(dest == null ? "" : dest.getRoutingFolder());
		mtfFileName.setText(dest == null ? "" : dest.getFileName());
		mtoggleOverwrite.setSelected(dest != null && dest.getOverwrite());
		mtoggleKeepFolderStructure.setSelected(dest != null && dest.getKeepFolderStructure());
	}

	/**
	 * While a change is not allowed the file name field is disabled and shows the given prompt.
	 */
	public void setFileNameChangeAllowed(boolean fAllow, String strFileNameChangePrompt)
	{
		// The prompt is set in both cases. Clearing when not allowed means getDestination then
		// returns an empty file name.
		mtfFileName.setDisable(!fAllow);
		mtfFileName.setPromptText(strFileNameChangePrompt);
		if (!fAllow)
			mtfFileName.clear();
	}

	/**
	 * Rebuilds the grid at once so the toggle appears or disappears.
	 */
	public void setShowKeepFolderStructure(boolean fShow)
	{
		mfShowKeepFolderStructure = fShow;
		layoutInputs();
	}

	public void setShowRootFolder(boolean fShow)
	{
		mfShowRootFolder = fShow;
		layoutInputs();
	}

	public MacroTextField getInputFileName() { return mtfFileName; }
	public MacroBrowseTextField getInputRootFolder() { return mtfRootFolder; }
	public MacroTextField getInputRoutingFolder() { return mtfRoutingFolder; }
	public MacroBrowseTextField getInputSafetyLocalFolder() { return mtfSafetyLocalFolder; }
	public BToggleSwitch getToggleKeepFolderStructure() { return mtoggleKeepFolderStructure; }
	public BToggleSwitch getToggleOverwrite() { return mtoggleOverwrite; }

	public boolean isShowingFileName() { return mfShowFileName; }
	public boolean isShowingKeepFolderStructure() { return mfShowKeepFolderStructure; }
	public boolean isShowingOverwrite() { return mfShowOverwrite; }
	public boolean isShowingRootFolder() { return mfShowRootFolder; }
	public boolean isShowingRoutingFolder() { return mfShowRoutingFolder; }
	public boolean isShowingSafetyLocalFolder() { return mfShowSafetyLocalFolder; }

	public StringProperty fileNameTextProperty() { return mpropFileNameText; }
	public StringProperty keepFolderStructureTextProperty() { return mpropKeepFolderStructureText; }
	public StringProperty overwriteTextProperty() { return mpropOverwriteText; }
	public StringProperty rootFolderTextProperty() { return mpropRootFolderText; }
	public StringProperty routingFolderTextProperty() { return mpropRoutingFolderText; }
	public StringProperty safetyLocalFolderTextProperty() { return mpropSafetyLocalFolderText; }
}
