/*
 * Edits a local folder source: a folder path field plus toggles for subfolders, modification-time
 * order, invisible files and zero-sized files. Each control is built lazily by its getter, reports
 * changes to the shared invalidation listener and is registered under its own key.
 * dataModelChanged and updateToDataModel map the controls to and from a SourceFolderModel,
 * negating the invisible and zero-sized flags. The base class runs last in both.
 */
package se.obmevo.corbit.client.workflowcomponent.source.setup;

import java.util.Arrays;
import java.util.List;

import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.workflowcomponent.source.ClientSourceFolderModel;
import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.wcomponent.source.SourceFolderModel;
import se.obmevo.fx.BToggleSwitch;
import se.obmevo.fx.LFXUtil;
import se.obmevo.fx.control.MacroBrowseTextField;
import se.obmevo.fx.util.CommonFXUIUtil;
import se.obmevo.util.TextUtil;

public class SourceFolderPane extends ASourceSetupPane
{
	/* Fields */
	/** Source folder */
	private MacroBrowseTextField mtfFolder;
	/** Scan subfolders? */
	private BToggleSwitch mchbScanSubfolders;
	/** Handle invisible files? */
	private BToggleSwitch mchbHandleInvisible;
	/** Handle files with zero size? */
	private BToggleSwitch mchbHandleZeroSized;
	/** Handle files in modification timestamp order? */
	private BToggleSwitch mchbHandleFilesInModTimeOrder;


	/**
	 * Constructor.
	 */
	public SourceFolderPane()
	{
		super();
		// Unlike FTP sources, folder sources show the scanning section expanded, along with the
		// automated and safety-margin options, and a default manual interval of 10.
		getPaneScanningContainer().setExpanded(true);
		getScanSetupPane().showAutomatedProperty().set(true);
		getScanSetupPane().showSafetyMarginProperty().set(true);
		getScanSetupPane().defaultManualIntervalProperty().set(10);
	}


	@Override
	public boolean checkCanSave()
	{
		// Only the base checks and the scan setup have to pass; an empty folder path does not
		// block saving here.
		if (super.checkCanSave() && getScanSetupPane().canSave())
		{
			return true;
		}
		return false;
	}


	@Override
	public AWorkflowSourceModel createModel()
	{
		return new ClientSourceFolderModel();
	}


	@Override
	protected void dataModelChanged(AWorkflowSourceModel mod)
	{
		if (mod != null)
		{
			/* Update UI if not null */
			getToggleHandleFilesInModTimeOrder().setSelected(((SourceFolderModel) mod).isHandlingInModTimeOrder());
			getTextFieldFolder().setText(((SourceFolderModel) mod).getHotfolder());
			// The model stores ignore flags, and the toggles show the opposite, handle flags.
			getToggleHandleInvisible().setSelected(!((SourceFolderModel) mod).isIgnoringInvisible());
			getToggleHandleZeroSized().setSelected(!((SourceFolderModel) mod).isIgnoringZeroSized());
			getToggleScanSubfolders().setSelected(((SourceFolderModel) mod).isScanSubfolders());
		}

		// Call super class last
		super.dataModelChanged(mod);
	}


	@Override
	protected void fillContent(Pane pnlContent)
	{
		/* Everything has been set up. Populate the Pane. */
		pnlContent.getChildren().addAll(
				getNameAndDescription(),
				getTextFieldFolder(),
				CommonFXUIUtil.createToggleContainer(getToggleScanSubfolders(), this.getClass().getName() + "main"),
				CommonFXUIUtil.createToggleContainer(getToggleHandleFilesInModTimeOrder(), this.getClass().getName() + "main"),
				CommonFXUIUtil.createToggleContainer(getToggleHandleInvisible(), this.getClass().getName() + "main"),
				CommonFXUIUtil.createToggleContainer(getToggleHandleZeroSized(), this.getClass().getName() + "main"),
				getPaneScanningContainer()
				);
	}


	/**
	 * @return the name to use when this object is added
	 */
	@Override
	protected String getDefaultNameFromUI()
	{
		// The folder text becomes the default name, so an empty field gives an empty name.
		return getTextFieldFolder().getText();
	}


	@Override
	public List<String> getSupportedClassIDs()
	{
		return Arrays.asList("system.source.folder");
	}


	protected MacroBrowseTextField getTextFieldFolder()
	{
		if (mtfFolder == null)
		{
			// The field offers the basic macro list, and its text listener marks the setup as
			// changed on every edit.
			mtfFolder = new MacroBrowseTextField(CorbitClientUtil.getMacroListBasic());
			mtfFolder.setLeft(LFXUtil.createCircleIconPane(16, 16, "icon-decoration", "folder"));
			mtfFolder.textProperty().addListener(getInvalidationListener());
			GridPane.setHgrow(mtfFolder, Priority.ALWAYS);
			mtfFolder.setMaxWidth(Double.MAX_VALUE);
			mtfFolder.setPromptText(TextUtil.get("sourceFolderPrompt"));
			CorbitClientUtil.registerGeneralTransferComponent(mtfFolder, this, "source.folder.path", null);
		}
		return mtfFolder;
	}


	public BToggleSwitch getToggleHandleFilesInModTimeOrder()
	{
		// The toggle getters that follow share one pattern: create on first call, label it, listen
		// for changes and register it under a unique key.
		if (mchbHandleFilesInModTimeOrder == null)
		{
			mchbHandleFilesInModTimeOrder = new BToggleSwitch();
			mchbHandleFilesInModTimeOrder.setText(TextUtil.get("handleFilesInModTimeOrder"));
			mchbHandleFilesInModTimeOrder.selectedProperty().addListener(getInvalidationListener());
			CorbitClientUtil.registerGeneralTransferComponent(mchbHandleFilesInModTimeOrder, this, "source.folder.handleModTimeOrder", null);
		}
		return mchbHandleFilesInModTimeOrder;
	}


	public BToggleSwitch getToggleHandleInvisible()
	{
		if (mchbHandleInvisible == null)
		{
			mchbHandleInvisible = new BToggleSwitch();
			mchbHandleInvisible.setText(TextUtil.get("handleInvisible"));
			mchbHandleInvisible.selectedProperty().addListener(getInvalidationListener());
			CorbitClientUtil.registerGeneralTransferComponent(mchbHandleInvisible, this, "source.folder.handleInvisible", null);
		}
		return mchbHandleInvisible;
	}


	public BToggleSwitch getToggleHandleZeroSized()
	{
		if (mchbHandleZeroSized == null)
		{
			mchbHandleZeroSized = new BToggleSwitch();
			mchbHandleZeroSized.setText(TextUtil.get("handleZeroSized"));
			mchbHandleZeroSized.selectedProperty().addListener(getInvalidationListener());
			CorbitClientUtil.registerGeneralTransferComponent(mchbHandleZeroSized, this, "source.folder.handleZeroSized", null);
		}
		return mchbHandleZeroSized;
	}


	public BToggleSwitch getToggleScanSubfolders()
	{
		if (mchbScanSubfolders == null)
		{
			mchbScanSubfolders = new BToggleSwitch();
			mchbScanSubfolders.setText(TextUtil.get("scanSubfolders"));
			mchbScanSubfolders.selectedProperty().addListener(getInvalidationListener());
			CorbitClientUtil.registerGeneralTransferComponent(mchbScanSubfolders, this, "source.folder.scanSubfolders", null);
		}
		return mchbScanSubfolders;
	}


	@Override
	protected void sceneCreated()
	{
		super.sceneCreated();
	}


	@Override
	protected void updateToDataModel(AWorkflowSourceModel mod)
	{
		/* Read data usign property*/
		((SourceFolderModel) mod).setHandleInModTimeOrder(getToggleHandleFilesInModTimeOrder().isSelected());
		((SourceFolderModel) mod).setHotfolder(getTextFieldFolder().getText());
		((SourceFolderModel) mod).setIgnoreInvisible(!getToggleHandleInvisible().isSelected());
		((SourceFolderModel) mod).setIgnoreZeroSized(!getToggleHandleZeroSized().isSelected());
		((SourceFolderModel) mod).setScanSubfolders(getToggleScanSubfolders().isSelected());

		// Perform once everything specific for this editor has been applied.
		super.updateToDataModel(mod);
	}
}
