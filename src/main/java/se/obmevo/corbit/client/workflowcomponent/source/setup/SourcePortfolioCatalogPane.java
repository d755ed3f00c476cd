/*
 * Builds the setup form for a source that fetches assets from a Portfolio server: a server combo
 * box, a scrollable get-assets task setup and the shared scanning container. The constructor puts
 * the connection status label at the bottom of the dialog and sets scan defaults. dataModelChanged
 * pushes the server VCID and the model into the child panes, and updateToDataModel reads both back
 * before the base class writes its shared fields. Lazily built controls register the base class's
 * invalidation listener, so edits mark the form as changed.
 */
package se.obmevo.corbit.client.workflowcomponent.source.setup;

import java.util.Arrays;
import java.util.List;

import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import se.obmevo.corbit.client.portfolio.PortfolioServerComboBox;
import se.obmevo.corbit.client.portfolio.PortfolioTaskSetupGetAssets;
import se.obmevo.corbit.client.workflowcomponent.source.ClientSourcePortfolioCatalogModel;
import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.ScheduleTask;
import se.obmevo.corbit.common.portfolio.PortfolioServerModel;
import se.obmevo.corbit.common.wcomponent.source.SourcePortfolioCatalogModel;
import se.obmevo.core.IComparableSetupModel;
import se.obmevo.util.TextUtil;

/**
 * Setup pane for a source that gets assets from a Portfolio server. Supports
 * scheduled run with interval
 */
public class SourcePortfolioCatalogPane extends ASourceSetupPane
{
	private HBox							mpnlServer;
	private PortfolioServerComboBox			mcmbServer;
	private ScrollPane						mpnlTaskSetup;
	private PortfolioTaskSetupGetAssets		mpnlTaskSetupGetAssets;

	public SourcePortfolioCatalogPane()
	{
		super();
		// The connection status label fills the dialog's bottom slot for as long as this pane is
		// shown.
		dialogBottomProperty().set(getLabelConnectionStatus());
		getPaneScanningContainer().setExpanded(true);
		getScanSetupPane().showAutomatedProperty().set(false);
		getScanSetupPane().showSafetyMarginProperty().set(false);
		// The default manual scan is an interval of 60 on the SECONDLY schedule task, with neither
		// the automated option nor the safety margin offered.
		getScanSetupPane().defaultManualScheduleTaskProperty().set(ScheduleTask.SECONDLY);
		getScanSetupPane().defaultManualIntervalProperty().set(60);
	} // end CONSTRUCTOR


	@Override
	public void clearImpl()
	{
		super.clearImpl();
	} // end clearImpl()


	@Override
	public AWorkflowSourceModel createModel()
	{
		return new ClientSourcePortfolioCatalogModel();
	} // end createModel()


	@Override
	protected void dataModelChanged(AWorkflowSourceModel mod)
	{
		// The model must be a non-null SourcePortfolioCatalogModel; the cast and getter run with
		// no null check, and the child panes are filled before the base class loads its fields.
		getComboServer().setSelectedVCID(((SourcePortfolioCatalogModel) mod).getPortfolioServerVCID());
		getPaneTaskSetupGetAssets().setDataModel((SourcePortfolioCatalogModel) mod);
		super.dataModelChanged(mod);
	} // end dataModelChanged()


	@Override
	protected void fillContent(Pane pnlContent)
	{
		pnlContent.getChildren().addAll(getNameAndDescription(), getPaneServer(), getPaneTaskSetup(), getPaneScanningContainer());
		// Removing the size cap lets the scroll pane grow to fill the space the content pane gives
		// it.
		getPaneTaskSetup().setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

	} // end fillContent()


	private PortfolioServerComboBox getComboServer()
	{
		if(mcmbServer == null)
		{
			mcmbServer = new PortfolioServerComboBox();
			// Choosing a different server invalidates the form.
			mcmbServer.valueProperty().addListener(getInvalidationListener());
		}
		return mcmbServer;
	} // end getComboServer()


	@Override
	protected String getDefaultNameFromUI()
	{
		// The default name is a fixed localized text and does not depend on which server is
		// chosen.
		return TextUtil.get("extensisPortfolio");
	} // end getDefaultNameFromUI()


	private HBox getPaneServer()
	{
		if(mpnlServer == null)
		{
			mpnlServer = new HBox();
			mpnlServer.getChildren().add(getComboServer());
		}
		return mpnlServer;
	} // end getPaneServer()


	private ScrollPane getPaneTaskSetup()
	{
		if(mpnlTaskSetup == null)
		{
			mpnlTaskSetup = new ScrollPane();
			// Fitting to both height and width makes the task setup resize with the viewport; the
			// style class hooks it to CSS.
			mpnlTaskSetup.setFitToHeight(true);
			mpnlTaskSetup.setFitToWidth(true);
			mpnlTaskSetup.getStyleClass().add("task-setup-container");
			mpnlTaskSetup.setContent(getPaneTaskSetupGetAssets());
		}
		return mpnlTaskSetup;
	} // end getPaneTaskSetup()


	private PortfolioTaskSetupGetAssets getPaneTaskSetupGetAssets()
	{
		if(mpnlTaskSetupGetAssets == null)
		{
			mpnlTaskSetupGetAssets = new PortfolioTaskSetupGetAssets();
			// Edits inside the task setup are reported through its change-time property and
			// invalidate the form.
			mpnlTaskSetupGetAssets.latestChangeTimeProperty().addListener(getInvalidationListener());
		}
		return mpnlTaskSetupGetAssets;
	} // end getPaneTaskSetupGetAssets()


	@Override
	public List<String> getSupportedClassIDs()
	{
		return Arrays.asList("system.source.portfolioCatalogs");
	} // end getSupportedClassIDs()


	@SuppressWarnings("unchecked")
	@Override
	public void setDataModel(AWorkflowSourceModel dataOriginal, AWorkflowSourceModel dataEditing)
	{
		// Both models are passed to the base class as IComparableSetupModel, so each argument must
		// implement that interface or the cast fails.
		super.setDataModel((IComparableSetupModel) dataOriginal, (IComparableSetupModel) dataEditing);
	} // end setDataModel()


	/**
	 * Stores an empty string as the server VCID when no server is selected, then lets the task
	 * setup write its fields, then the base class.
	 */
	@Override
	protected void updateToDataModel(AWorkflowSourceModel mod)
	{
		((SourcePortfolioCatalogModel) mod).setPortfolioServerVCID(getComboServer().getValue() == null ? "" : getComboServer().getValue().getVCID());
		getPaneTaskSetupGetAssets().updateToDataModel((SourcePortfolioCatalogModel) mod);
		super.updateToDataModel(mod);

	} // end updateToDataModel()

} // end SourcePortfolioCatalogPane
