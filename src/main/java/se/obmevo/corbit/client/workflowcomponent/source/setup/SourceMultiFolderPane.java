/*
 * Builds the setup form for a source that watches several folders: an editable list of folder
 * rows, four toggle switches and the shared scanning container, laid out in that order by
 * fillContent. Each control is created lazily by its getter and registers the base class's
 * invalidation listener, so any edit marks the form as changed. dataModelChanged turns the model's
 * hotfolder paths into rows before the base class loads its own fields. updateToDataModel does the
 * reverse, storing the row texts under the "hotfolderPathList" key before the base class writes.
 */
package se.obmevo.corbit.client.workflowcomponent.source.setup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import se.obmevo.corbit.client.FolderRowPane;
import se.obmevo.corbit.client.workflowcomponent.source.ClientSourceMultiFolderModel;
import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.wcomponent.source.SourceMultiFolderModel;
import se.obmevo.fx.BToggleSwitch;
import se.obmevo.fx.util.CommonFXUIUtil;
import se.obmevo.util.TextUtil;

/**
 * Setup pane for a source that scans several folders for files.
 */
public class SourceMultiFolderPane extends ASourceSetupPane
{
	private FolderRowPane				mlstFolder;
	private BToggleSwitch				mchbScanSubfolders;
	private BToggleSwitch				mchbHandleInvisible;
	private BToggleSwitch				mchbHandleZeroSized;
	private BToggleSwitch				mchbHandleFilesInModTimeOrder;

	public SourceMultiFolderPane()
	{
		super();
		// Sets the shared scan setup before any model is shown: the automated option is hidden,
		// the safety margin is shown, and the default manual interval is 10 on the scan pane's own
		// default schedule task.
		getScanSetupPane().showAutomatedProperty().set(false);
		getScanSetupPane().showSafetyMarginProperty().set(true);
		getScanSetupPane().defaultManualIntervalProperty().set(10);
		getPaneScanningContainer().setExpanded(true);
	} // end CONSTRUCTOR


	@Override
	public boolean checkCanSave()
	{
		// Saving needs both the base checks and a valid scan setup; because of short-circuiting,
		// canSave on the scan pane is not asked when the base check already fails.
		if(super.checkCanSave() && getScanSetupPane().canSave())
			return true;
		else
			return false;
	} // end checkCanSave()


	@Override
	public AWorkflowSourceModel createModel()
	{
		return new ClientSourceMultiFolderModel();
	} // end createModel()


	@Override
	protected void dataModelChanged(AWorkflowSourceModel mod)
	{
		// Clearing first keeps rows of a previously shown model from piling up; a null model
		// leaves the list empty but still reaches the base class.
		getListFolder().getItems().clear();
		if(mod != null)
		{
			// The cast requires a SourceMultiFolderModel; any other model type throws
			// ClassCastException here.
			for(String strPath : ((SourceMultiFolderModel) mod).getHotfolderPaths())
			{
				getListFolder().getItems().add(new FolderRowPane.FolderRow(strPath));
			}

		}
		super.dataModelChanged(mod);
	} // end dataModelChanged()


	@Override
	protected void fillContent(Pane pnlContent)
	{
		// All four toggle containers share the same key, the class name plus "main"; the order of
		// this list is the top-to-bottom order on screen.
		pnlContent.getChildren().addAll(getNameAndDescription(),
				getListFolder(),
				CommonFXUIUtil.createToggleContainer(getToggleScanSubfolders(), this.getClass().getName() + "main"),
				CommonFXUIUtil.createToggleContainer(getToggleHandleFilesInModTimeOrder(), this.getClass().getName() + "main"),
				CommonFXUIUtil.createToggleContainer(getToggleHandleInvisible(), this.getClass().getName() + "main"),
				CommonFXUIUtil.createToggleContainer(getToggleHandleZeroSized(), this.getClass().getName() + "main"),
				getPaneScanningContainer());
	} // end fillContent()


	@Override
	protected String getDefaultNameFromUI()
	{
		// One row gives that row's string form, e.g. a single folder row yields its path; any
		// other count gives the count plus the localized "_items" text, e.g. three rows give "3 "
		// followed by that text, and an empty list gives "0 ".
		return (getListFolder().getItems().size() == 1 ? getListFolder().getItems().get(0) + "" : getListFolder().getItems().size() + " " + TextUtil.get("_items"));
	} // end getDefaultNameFromUI()


	protected FolderRowPane getListFolder()
	{
		if(mlstFolder == null)
		{
			mlstFolder = new FolderRowPane();
			// The list keeps at least one row, so there is always a row to type a folder into.
			mlstFolder.setMinRowCount(1);
			// The list reports edits through its change-time property, so adding, removing or
			// editing a row invalidates the form.
			mlstFolder.latestChangeTimeProperty().addListener(getInvalidationListener());
			// Lets the list take spare height in a VBox and full width in a GridPane, with no cap
			// on its maximum size.
			VBox.setVgrow(mlstFolder, Priority.SOMETIMES);
			mlstFolder.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
			GridPane.setHgrow(mlstFolder, Priority.ALWAYS);
		}
		return mlstFolder;
	} // end getListFolder()


	@Override
	public List<String> getSupportedClassIDs()
	{
		// This class ID is what ties the pane to multi-folder source models.
		return Arrays.asList("system.source.multifolder");
	} // end getSupportedClassIDs()


	/**
	 * Each toggle getter follows the same lazy pattern: build once, set the localized label, and
	 * invalidate the form whenever the selection flips.
	 */
	public BToggleSwitch getToggleHandleFilesInModTimeOrder()
	{
		if(mchbHandleFilesInModTimeOrder == null)
		{
			mchbHandleFilesInModTimeOrder = new BToggleSwitch();
			mchbHandleFilesInModTimeOrder.setText(TextUtil.get("handleFilesInModTimeOrder"));
			mchbHandleFilesInModTimeOrder.selectedProperty().addListener(getInvalidationListener());
		}
		return mchbHandleFilesInModTimeOrder;
	} // end getToggleHandleFilesInModTimeOrder()


	public BToggleSwitch getToggleHandleInvisible()
	{
		if(mchbHandleInvisible == null)
		{
			mchbHandleInvisible = new BToggleSwitch();
			mchbHandleInvisible.setText(TextUtil.get("handleInvisible"));
			mchbHandleInvisible.selectedProperty().addListener(getInvalidationListener());
		}
		return mchbHandleInvisible;
	} // end getToggleHandleInvisible()


	public BToggleSwitch getToggleHandleZeroSized()
	{
		if(mchbHandleZeroSized == null)
		{
			mchbHandleZeroSized = new BToggleSwitch();
			mchbHandleZeroSized.setText(TextUtil.get("handleZeroSized"));
			mchbHandleZeroSized.selectedProperty().addListener(getInvalidationListener());
		}
		return mchbHandleZeroSized;
	} // end getToggleHandleZeroSized()


	public BToggleSwitch getToggleScanSubfolders()
	{
		if(mchbScanSubfolders == null)
		{
			mchbScanSubfolders = new BToggleSwitch();
			mchbScanSubfolders.setText(TextUtil.get("scanSubfolders"));
			mchbScanSubfolders.selectedProperty().addListener(getInvalidationListener());
		}
		return mchbScanSubfolders;
	} // end getToggleScanSubfolders()


	@Override
	protected void updateToDataModel(AWorkflowSourceModel mod)
	{
		List<String> lst = new ArrayList<>();
		for(FolderRowPane.FolderRow row : getListFolder().getItems())
		{
			// Row texts are copied in display order with no filtering, so empty or duplicate
			// entries reach the model unchanged.
			lst.add(row.getText());
		}

		((SourceMultiFolderModel) mod).setList("hotfolderPathList", lst);
		// The base class writes its shared fields after the folder list is stored.
		super.updateToDataModel(mod);
	} // end updateToDataModel()

} // end SourceMultiFolderPane
