package se.obmevo.corbit.client.workflowui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Paint;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.obmevo.corbit.client.AWorkflowComponentRenderer;
import se.obmevo.corbit.client.ClientLiveWorkflowModel;
import se.obmevo.corbit.client.ClientTestServer;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.LayoutBreadCrumbButton;
import se.obmevo.corbit.client.LayoutComponentTreeCellImpl;
import se.obmevo.corbit.client.ServerBridge;
import se.obmevo.corbit.client.WCMenu;
import se.obmevo.corbit.client.layout.model.CorbitLayoutLabelModel;
import se.obmevo.DestinationModel;
import se.obmevo.bucket.BucketString;
import se.obmevo.core.layout.ILayoutComponentModel;
import se.obmevo.corbit.client.workflow.WorkflowActivityDetailPane;
import se.obmevo.corbit.client.workflow.WorkflowActivityRow;
import se.obmevo.corbit.client.workflow.WorkflowExportPane;
import se.obmevo.corbit.client.workflow.WorkflowListPane;
import se.obmevo.corbit.client.workflow.WorkflowSetupPane;
import se.obmevo.corbit.client.workflow.WorkflowStatePane;
import se.obmevo.corbit.client.workflow.control.WorkflowMapComponentErrorCollectionPane;
import se.obmevo.corbit.client.workflow.control.WorkflowMapComponentLink;
import se.obmevo.corbit.client.workflow.control.WorkflowMapComponentOutput;
import se.obmevo.corbit.client.workflow.control.WorkflowMapComponentView;
import se.obmevo.corbit.client.workflow.control.WorkflowMapView;
import se.obmevo.corbit.common.ErrorOutputParser;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.LiveWorkflowModel;
import se.obmevo.corbit.common.ScheduleModel;
import se.obmevo.corbit.common.ScheduleTask;
import se.obmevo.corbit.common.StationRunningState;
import se.obmevo.corbit.common.WorkflowComponentIDModel;
import se.obmevo.corbit.common.WorkflowMapLinkModel;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.WorkflowSetupModel;
import se.obmevo.corbit.common.wcomponent.action.ActionCopyModel;
import se.obmevo.corbit.common.wcomponent.source.SourceFolderModel;
import se.obmevo.fx.StageUtil;
import se.obmevo.util.StringUtil;
import se.obmevo.util.TextUtil;

/**
 * The client's workflow jobs against a server started beside it: the editor, the workflow list,
 * the activity details, export and import.
 */
public class WorkflowJobsTest
{
	@BeforeAll
	public static void startServer() throws Exception
	{
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		ClientTestServer.startAndLogin();
		// As the client's login does: the main window shows the main pane (with the workflow list
		// and the navigator that a dropped file goes to); other windows open and close beside it.
		Platform.setImplicitExit(false);
		ClientTestServer.runOnFX(() -> StageUtil.getPrimaryStage().setScene(new Scene(CorbitClientUtil.getMainPane())));
	}

	static <T> T fx(Callable<T> call) throws Exception
	{
		List<T> lst = new ArrayList<>();
		ClientTestServer.runOnFX(() -> lst.add(call.call()));
		return lst.get(0);
	}

	static void waitFor(BooleanSupplier cond) throws Exception
	{
		for (long lEnd = System.currentTimeMillis() + 30000; !cond.getAsBoolean() && System.currentTimeMillis() < lEnd; )
			Thread.sleep(200);
		assertTrue(cond.getAsBoolean());
	}

	static String systemSetup()
	{
		try
		{
			return StringUtil.formatXML(ServerBridge.getCommonInstance().doGetSystemSetup().getResponseBodyElement());
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	static Button button(WorkflowListPane pnl, String strTextKey)
	{
		return (Button) ((Pane) pnl.getControllerNode()).getChildren().stream()
				.filter(n -> n instanceof Button && TextUtil.get(strTextKey).equals(((Button) n).getText())).findFirst().get();
	}

	/** A workflow built in the editor: a folder source linked to a copy action, with a bucket. */
	static WorkflowSetupModel createWorkflow(String strName) throws Exception
	{
		SourceFolderModel source = new SourceFolderModel();
		source.setName(strName + " in");
		source.setHotfolder(Files.createTempDirectory("in").toString());
		source.setSchedule(new ScheduleModel(ScheduleTask.SECONDLY).setInterval(1));
		IWComponentModel sourceSaved = CorbitClientUtil.saveWorkflowComponentToBackend(source);
		ActionCopyModel action = new ActionCopyModel();
		action.setName(strName + " copy");
		DestinationModel dest = new DestinationModel();
		dest.setRootFolder(Files.createTempDirectory("out").toString());
		Map<String, String> map = new HashMap<>();
		DestinationModel.exportDestination(dest, map, null);
		action.setModelProperties(map, false, false);
		IWComponentModel actionSaved = CorbitClientUtil.saveWorkflowComponentToBackend(action);
		assertNotNull(sourceSaved);
		assertNotNull(actionSaved);

		return fx(() -> {
			WorkflowSetupPane pnl = new WorkflowSetupPane();
			WorkflowSetupModel mod = new WorkflowSetupModel();
			mod.setName(strName);
			// shown in the buckets and advanced tabs, and read back from them on save
			mod.setWorkflowBucket("customer", new BucketString("ACME"));
			mod.setMaxConcurrentHandling(3);
			pnl.setDataModel(mod);
			new Scene(pnl);
			pnl.applyCss();
			WorkflowMapView view = (WorkflowMapView) pnl.lookup(".station-workflow-view");
			view.addSource((SourceFolderModel) sourceSaved);
			view.addAction((ActionCopyModel) actionSaved);
			view.addLink("INITIAL", "INITIAL", actionSaved.getVIID(), view.getUIComponentWithVIID(actionSaved.getVIID()).getInputConnector().getUID());
			pnl.save();
			return CorbitClientUtil.getWorkflowSetupManager().getDataModels().stream().filter(m -> strName.equals(m.getName())).findFirst().orElse(null);
		});
	}

	/**
	 * The workflow built in the editor reaches the server, whose next system setup holds it
	 * with its source, action and link.
	 */
	@Test
	public void workflowBuiltInEditorIsSavedOnServer() throws Exception
	{
		WorkflowSetupModel saved = createWorkflow("Editor flow");
		assertNotNull(saved);
		assertEquals(2, saved.getWorkflowMap().getWorkflowItemIDs().size());
		WorkflowMapLinkModel link = saved.getWorkflowMap().getWorkflowLinks().get(0);
		assertEquals("INITIAL", link.getSourceComponentVIID());
		assertEquals("ACME", saved.getWorkflowBucket("customer").toString());
		assertEquals(3, saved.getMaxConcurrentHandling());

		String strSetup = systemSetup();
		assertTrue(strSetup.contains("Editor flow"));
		assertTrue(strSetup.contains(link.getDestinationComponentVIID()));
	}

	/** A saved workflow opened from the list draws its link as a line, in another colour when selected. */
	@Test
	public void workflowEditorDrawsLinksAsLines() throws Exception
	{
		WorkflowListPane pnl = fx(() -> new WorkflowListPane());
		WorkflowSetupModel saved = createWorkflow("Linked flow");
		LiveWorkflowModel live = CorbitClientUtil.getLiveWorkflowManager().getModelWithVCID(saved.getVCID());
		fx(() -> {
			pnl.startEdit(live, null);
			return null;
		});
		WorkflowMapComponentLink link = fx(() -> (WorkflowMapComponentLink) Window.getWindows().stream()
				.map(w -> w.getScene().getRoot().lookup(".station-workflow-component-link")).filter(n -> n != null).findFirst().get());
		assertNull(link.getFill());
		Paint paintPlain = link.getStroke();
		assertNotNull(paintPlain);
		fx(() -> {
			link.setSelected(true);
			link.applyCss();
			return null;
		});
		assertNotEquals(paintPlain, link.getStroke());
		fx(() -> {
			link.getScene().getWindow().hide();
			return null;
		});
	}

	/** Each row of the workflow list shows its workflow's name, and the count the workflows. */
	@Test
	public void workflowListRowsShowNamesAndCount() throws Exception
	{
		WorkflowListPane pnl = fx(() -> new WorkflowListPane());
		fx(() -> new Scene(pnl, 900, 600));
		createWorkflow("Shown flow");
		waitFor(() -> pnl.getItemCount() == CorbitClientUtil.getLiveWorkflowManager().getDataModels().size());
		fx(() -> {
			pnl.applyCss();
			pnl.layout();
			return null;
		});
		// the rows fill their labels on a later pulse
		Thread.sleep(500);
		assertTrue(fx(() -> pnl.lookupAll(".title").stream().anyMatch(n -> n instanceof Label && "Shown flow".equals(((Label) n).getText()))));
		assertEquals("# " + pnl.getItemCount(), fx(() -> pnl.getLabelCount().getText()));
	}

	/** A workflow started and stopped from the list; its duplicate and delete reach the server. */
	@Test
	public void workflowListStartsStopsDuplicatesAndDeletes() throws Exception
	{
		WorkflowListPane pnl = fx(() -> new WorkflowListPane());
		WorkflowSetupModel saved = createWorkflow("Listed flow");
		LiveWorkflowModel live = CorbitClientUtil.getLiveWorkflowManager().getModelWithVCID(saved.getVCID());
		// the server sets up its live workflow just after the save has returned
		Thread.sleep(2000);
		fx(() -> {
			pnl.getPaneList().getSelectionModel().clearSelection();
			pnl.getPaneList().getSelectionModel().select(live);
			button(pnl, "startWorkflow").fire();
			return null;
		});
		waitFor(() -> live.getRunningState() == StationRunningState.RUNNING);
		fx(() -> {
			button(pnl, "stopWorkflow").fire();
			return null;
		});
		waitFor(() -> live.getRunningState() == StationRunningState.STOPPED);

		String strCopy = "Listed flow " + TextUtil.get("copySuffix");
		fx(() -> {
			pnl.getButtonDuplicate().fire();
			return null;
		});
		waitFor(() -> CorbitClientUtil.getWorkflowSetupManager().getDataModels().stream().anyMatch(m -> strCopy.equals(m.getName())));
		// as the list's delete does once confirmed
		ServerBridge.getCommonInstance().doDelete(FXCollections.observableArrayList(live));
		waitFor(() -> CorbitClientUtil.getWorkflowSetupManager().getModelWithVCID(saved.getVCID()) == null);
		assertTrue(systemSetup().contains(strCopy));
		waitFor(() -> !systemSetup().contains(saved.getVCID()));
	}

	/** A click on a row's name selects the row and starts nothing; the row's hover button starts it. */
	@Test
	public void workflowRowClickSelectsAndHoverButtonStarts() throws Exception
	{
		WorkflowListPane pnl = fx(() -> new WorkflowListPane());
		WorkflowSetupModel saved = createWorkflow("Clicked flow");
		LiveWorkflowModel live = CorbitClientUtil.getLiveWorkflowManager().getModelWithVCID(saved.getVCID());
		Thread.sleep(2000);
		Stage stage = fx(() -> {
			Stage s = new Stage();
			s.setScene(new Scene(pnl, 900, 600));
			s.show();
			pnl.getPaneList().scrollTo(live);
			return s;
		});
		Thread.sleep(500);
		Robot robot = fx(() -> new Robot());
		Node title = fx(() -> pnl.lookupAll(".title").stream().filter(n -> "Clicked flow".equals(((Label) n).getText())).findFirst().get());
		click(robot, title);
		Thread.sleep(2000);
		assertEquals(live, fx(() -> pnl.getPaneList().getSelectionModel().getSelectedItem()));
		assertEquals(StationRunningState.STOPPED, live.getRunningState());
		// the pointer is on the row: its hover box shows the start button
		click(robot, fx(() -> pnl.lookup(".station-toggle-state")));
		waitFor(() -> live.getRunningState() == StationRunningState.RUNNING);
		ServerBridge.getCommonInstance().doSetWorkflowRunning(saved.getVCID(), false);
		fx(() -> {
			stage.hide();
			return null;
		});
	}

	static void click(Robot robot, Node node) throws Exception
	{
		fx(() -> {
			Bounds b = node.localToScreen(node.getLayoutBounds());
			robot.mouseMove(b.getCenterX(), b.getCenterY());
			return null;
		});
		Thread.sleep(500);
		fx(() -> {
			robot.mouseClick(MouseButton.PRIMARY);
			return null;
		});
	}

	/** A row's counters stay in their slots when its counts change while it is shown. */
	@Test
	public void workflowRowCountersStayInTheirSlots() throws Exception
	{
		ClientLiveWorkflowModel live = new ClientLiveWorkflowModel();
		WorkflowStatePane pnl = fx(() -> {
			WorkflowStatePane p = new WorkflowStatePane();
			p.setWorkflow(live);
			new Scene(p);
			return p;
		});
		Thread.sleep(500);
		// the count changes faster than the counter's pulse; it is drawn in its slot during a pulse and after it
		for (int i = 1; i <= 4; i++)
		{
			live.setHandledOkCount(i);
			Thread.sleep(100);
		}
		assertTrue(fx(() -> drawnInSlot(pnl, pnl.getLabelCountOk())));
		Thread.sleep(1000);
		assertTrue(fx(() -> drawnInSlot(pnl, pnl.getLabelCountOk())));
		assertEquals(pnl.getLabelCountOk().getLayoutX(), pnl.getLabelCountOk().getBoundsInParent().getMinX(), 0.01);
	}

	/** Whether the snapshot of the row has drawn pixels in the label's slot. */
	static boolean drawnInSlot(Pane row, Label lbl)
	{
		WritableImage img = row.snapshot(null, null);
		for (int x = (int) lbl.getLayoutX(); x < lbl.getLayoutX() + lbl.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				if (img.getPixelReader().getColor(x, y).getBrightness() < 0.5)
					return true;
		return false;
	}

	/**
	 * A workflow exported to a transfer file is dropped back on the client: the workflow is
	 * imported as a copy, and its components, which clash with the ones on the server, as new ones
	 * that the copy's map and link point at.
	 */
	@Test
	public void exportedWorkflowIsImportedWithConflictsResolved() throws Exception
	{
		WorkflowSetupModel saved = createWorkflow("Exported flow");
		File file = new File(Files.createTempDirectory("export").toFile(), "Exported flow.xml");
		fx(() -> {
			new WorkflowExportPane(saved).getWizard().export(file);
			return null;
		});
		// its preview opens what an import would show, and saves nothing
		int iWindows = fx(() -> {
			StageUtil.getPrimaryStage().show();
			new WorkflowExportPane(saved).lookupAll(".button").stream().filter(n -> TextUtil.get("previewImportWizard").equals(((Button) n).getText())).forEach(n -> Platform.runLater(() -> ((Button) n).fire()));
			return Window.getWindows().size();
		});
		waitFor(() -> Window.getWindows().size() > iWindows);
		fx(() -> {
			StageUtil.getPrimaryStage().hide();
			return null;
		});

		fx(() -> {
			// the workflow is still here: its alert offers to import a copy
			Platform.runLater(() -> Window.getWindows().stream().map(w -> w.getScene().getRoot()).filter(n -> n instanceof DialogPane).findFirst()
					.ifPresent(n -> ((DialogPane) n).getButtonTypes().stream().filter(b -> b.getButtonData() == ButtonBar.ButtonData.OK_DONE)
							.forEach(b -> ((Button) ((DialogPane) n).lookupButton(b)).fire())));
			CorbitClientUtil.doImport(file);
			// the components are on the server: the conflict window offers new ones, saved on OK
			Stage stage = StageUtil.getStages().entrySet().stream().filter(e -> e.getKey().startsWith("import-")).findFirst().get().getValue();
			((Button) stage.getScene().getRoot().lookup(".save-button")).fire();
			return null;
		});
		waitFor(() -> CorbitClientUtil.getWorkflowSetupManager().getDataModels().stream().filter(m -> "Exported flow".equals(m.getName())).count() == 2);
		WorkflowSetupModel imported = CorbitClientUtil.getWorkflowSetupManager().getDataModels().stream().filter(m -> "Exported flow".equals(m.getName()) && !m.equals(saved)).findFirst().get();
		List<String> lstVCID = imported.getWorkflowMap().getWorkflowItemIDs().stream().map(id -> id.getVCID()).toList();
		assertEquals(2, lstVCID.size());
		for (WorkflowComponentIDModel id : saved.getWorkflowMap().getWorkflowItemIDs())
			assertTrue(!lstVCID.contains(id.getVCID()));
		String strSetup = systemSetup();
		for (String strVCID : lstVCID)
			assertTrue(strSetup.contains(strVCID));
		String strLinked = imported.getWorkflowMap().getWorkflowLinks().get(0).getDestinationComponentVIID();
		assertTrue(imported.getWorkflowMap().getWorkflowItemIDs().stream().anyMatch(id -> id.getVIID().equals(strLinked)));
		assertTrue(!strLinked.equals(saved.getWorkflowMap().getWorkflowLinks().get(0).getDestinationComponentVIID()));
	}

	/**
	 * A file handled by a running workflow is listed among its handled items, with its events,
	 * and purged from the handled list's menu.
	 */
	@Test
	public void activityDetailsListHandledItemAndPurgeIt() throws Exception
	{
		WorkflowActivityDetailPane pnl = fx(() -> new WorkflowActivityDetailPane());
		WorkflowSetupModel saved = createWorkflow("Busy flow");
		LiveWorkflowModel live = CorbitClientUtil.getLiveWorkflowManager().getModelWithVCID(saved.getVCID());
		Thread.sleep(2000);
		ServerBridge.getCommonInstance().doSetWorkflowRunning(saved.getVCID(), true);
		String strIn = CorbitClientUtil.getWComponentManager().getModelWithVCID(saved.getWorkflowMap().getWorkflowItemIDs().get(0).getVCID()).getModelProperty(SourceFolderModel.P_HOTFOLDER, "");
		Files.writeString(new File(strIn, "job.txt").toPath(), "job");

		fx(() -> {
			new Scene(pnl);
			pnl.addWorkflow(live);
			return null;
		});
		Thread.sleep(500);
		ListView<WorkflowActivityRow> lstHandled = fx(() -> {
			pnl.applyCss();
			return (ListView<WorkflowActivityRow>) pnl.lookupAll(".list-view").stream().filter(n -> "Handled".equals(n.getUserData())).findFirst().get();
		});
		waitFor(() -> lstHandled.getItems().size() == 1);
		WorkflowActivityRow row = lstHandled.getItems().get(0);
		assertEquals("job.txt", row.getObjectName());
		assertTrue(!ServerBridge.getCommonInstance().loadHandlingEvents(row.getHandlingModel()).isEmpty());

		fx(() -> {
			lstHandled.getContextMenu().getItems().stream().filter(item -> TextUtil.get("deleteAll").equals(item.getText())).findFirst().get().fire();
			return null;
		});
		waitFor(() -> ServerBridge.getCommonInstance().loadWorkflowHandledHandlers(saved.getVCID(), LocalDateTime.now().minusDays(1), LocalDateTime.now().plusDays(1), 100, null).isEmpty());
	}

	/** Two copy actions in the view, the second linked to the first's passon output, the first linked from the initial container when fInitial. */
	static WorkflowMapComponentView[] passonChain(WorkflowMapView view, boolean fInitial)
	{
		ActionCopyModel a1 = new ActionCopyModel();
		ActionCopyModel a2 = new ActionCopyModel();
		view.addAction(a1);
		view.addAction(a2);
		WorkflowMapComponentView c1 = view.getUIComponentWithVIID(a1.getVIID());
		WorkflowMapComponentView c2 = view.getUIComponentWithVIID(a2.getVIID());
		if (fInitial)
			view.addLink("INITIAL", "INITIAL", a1.getVIID(), c1.getInputConnector().getUID());
		view.addLink(a1.getVIID(), a1.getConnectorPassonUID(), a2.getVIID(), c2.getInputConnector().getUID());
		return new WorkflowMapComponentView[] { c1, c2 };
	}

	/** The suggested layout stacks an action linked by its passon output 21 below the action before it, in a chain linked from the initial container and in one that is not. */
	@Test
	public void suggestedLayoutStacksPassonActions() throws Exception
	{
		double[] d = fx(() -> {
			WorkflowSetupPane pnl = new WorkflowSetupPane();
			pnl.setDataModel(new WorkflowSetupModel());
			new Scene(pnl, 900, 600);
			pnl.applyCss();
			WorkflowMapView view = (WorkflowMapView) pnl.lookup(".station-workflow-view");
			WorkflowMapComponentView[] linked = passonChain(view, true);
			// a second chain that the initial container does not link to
			WorkflowMapComponentView[] unlinked = passonChain(view, false);
			view.computeSuggestedLayoutProperty().set(true);
			view.applyCss();
			view.layout();
			return new double[] { linked[0].locationYProperty().get() + linked[0].prefHeight(linked[0].prefWidth(-1)) + 21, linked[1].locationYProperty().get(),
					unlinked[0].locationYProperty().get() + unlinked[0].prefHeight(unlinked[0].prefWidth(-1)) + 21, unlinked[1].locationYProperty().get() };
		});
		assertEquals(d[0], d[1], 0.01);
		assertEquals(d[2], d[3], 0.01);
	}

	/** Removing one of a component's two errors keeps the component's error pane with the other error. */
	@Test
	public void errorPaneKeepsComponentWithRemainingError() throws Exception
	{
		int iPanes = fx(() -> {
			WorkflowMapComponentErrorCollectionPane pane = new WorkflowMapComponentErrorCollectionPane();
			WorkflowMapComponentView view = new WorkflowMapComponentView();
			WorkflowMapComponentOutput errAll = new WorkflowMapComponentOutput(view);
			errAll.setUID(ErrorOutputParser.createUID("A", WorkflowRuntimeError.ALL.getID()));
			WorkflowMapComponentOutput errFirst = new WorkflowMapComponentOutput(view);
			errFirst.setUID(ErrorOutputParser.createUID("A", WorkflowRuntimeError.FIRST_ERROR.getID()));
			pane.errorNodes().addAll(errAll, errFirst);
			pane.errorNodes().remove(errFirst);
			return pane.getPaneExpandContent().getChildren().size();
		});
		assertEquals(1, iPanes);
	}

	/** A component in the export wizard's tree shows its text in its cell from the start. */
	@Test
	public void layoutTreeCellShowsComponentText() throws Exception
	{
		boolean fShown = fx(() -> {
			TreeView<ILayoutComponentModel> tree = new TreeView<>(new TreeItem<>(new CorbitLayoutLabelModel()));
			tree.setCellFactory(t -> new LayoutComponentTreeCellImpl());
			new Scene(tree, 300, 200);
			tree.applyCss();
			tree.layout();
			return tree.lookupAll(".layout-tree-cell").stream().anyMatch(n -> TextUtil.get("layoutType-label").equals(((Labeled) n).getText()));
		});
		assertTrue(fShown);
	}

	/** A breadcrumb of the export wizard for a component without an input node shows the component's text. */
	@Test
	public void layoutBreadCrumbShowsComponentText() throws Exception
	{
		assertEquals(TextUtil.get("layoutType-label"), fx(() -> new LayoutBreadCrumbButton(new CorbitLayoutLabelModel()).getLabel().getText()));
	}

	/**
	 * In the editor's menu of existing components, a click on a component adds it once and closes
	 * the menu; a double click opens the component's editor and adds nothing.
	 */
	@Test
	public void componentMenuItemAddsOnClickAndEditsOnDoubleClick() throws Exception
	{
		ActionCopyModel action = new ActionCopyModel();
		action.setName("Menu copy");
		IWComponentModel saved = CorbitClientUtil.saveWorkflowComponentToBackend(action);
		WorkflowSetupPane pnl = fx(() -> {
			WorkflowSetupPane p = new WorkflowSetupPane();
			p.setDataModel(new WorkflowSetupModel());
			Stage s = new Stage();
			s.setScene(new Scene(p, 900, 600));
			s.show();
			return p;
		});
		WorkflowMapView view = fx(() -> (WorkflowMapView) pnl.lookup(".station-workflow-view"));
		ContextMenu menu = fx(() -> new ContextMenu(new WCMenu(view, "", List.of(saved)).getItems().remove(0)));
		Robot robot = fx(() -> new Robot());
		Thread.sleep(1000);

		clickMenuItem(robot, menu, pnl, 1);
		assertEquals(1, (int) fx(() -> view.getWorkflowItems().size()));
		assertTrue(!fx(menu::isShowing));

		clickMenuItem(robot, menu, pnl, 2);
		assertEquals(1, (int) fx(() -> view.getWorkflowItems().size()));
		assertTrue(fx(() -> StageUtil.getStages().containsKey(saved.getVIID())));
		fx(() -> {
			StageUtil.getStages().get(saved.getVIID()).hide();
			menu.hide();
			pnl.getScene().getWindow().hide();
			return null;
		});
	}

	/** Shows the menu over the node and clicks its item's title as often as told. */
	static void clickMenuItem(Robot robot, ContextMenu menu, Node node, int iClicks) throws Exception
	{
		fx(() -> {
			Bounds b = node.localToScreen(node.getLayoutBounds());
			menu.show(node, b.getMinX() + 100, b.getMinY() + 100);
			return null;
		});
		Thread.sleep(500);
		fx(() -> {
			Node title = ((AWorkflowComponentRenderer<?>) ((CustomMenuItem) menu.getItems().get(0)).getContent()).getLabelTitle();
			Bounds b = title.localToScreen(title.getLayoutBounds());
			robot.mouseMove(b.getCenterX(), b.getCenterY());
			return null;
		});
		Thread.sleep(300);
		fx(() -> {
			for (int i = 0; i < iClicks; i++)
				robot.mouseClick(MouseButton.PRIMARY);
			return null;
		});
		Thread.sleep(1500);
	}
}
