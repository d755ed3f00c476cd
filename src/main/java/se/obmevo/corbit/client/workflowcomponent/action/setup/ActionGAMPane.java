/*
 * Builds the setup pane for a GAM workflow action, with a server combo box, a task combo box with
 * an info button, and a scrollable area that holds a task-specific setup pane. Picking a task runs
 * updateTaskView, which puts the matching pane into taskSetupProperty. That property's listener
 * moves the change-tracking listener and the current server bridge onto the new pane.
 * dataModelChanged pushes model values into the controls, and updateToDataModel writes them back,
 * handing task-specific fields to whichever setup pane is current. Every control is built lazily
 * by its getter on first use.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.Arrays;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PopOver;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.googleAdManager.AGAMTaskSetupPane;
import se.obmevo.corbit.client.googleAdManager.ClientGAMServerModel;
import se.obmevo.corbit.client.googleAdManager.GAMServerBridge;
import se.obmevo.corbit.client.googleAdManager.GAMServerComboBox;
import se.obmevo.corbit.client.googleAdManager.GAMTaskComboBox;
import se.obmevo.corbit.client.googleAdManager.GAMTaskSetupAddCreativeToLineItem;
import se.obmevo.corbit.client.workflowcomponent.action.ClientActionGAMModel;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.googleAdManager.GAMTask;
import se.obmevo.corbit.common.wcomponent.action.ActionGAMModel;
import se.obmevo.core.IComparableSetupModel;
import se.obmevo.fx.LFXUtil;
import se.obmevo.fx.RoundButton;
import se.obmevo.util.TextUtil;

public class ActionGAMPane extends AActionSetupPane
{
	private HBox mpnlServer;
	private GAMServerComboBox mcmbServer;
	private GAMTaskComboBox mcmbTask;
	private HBox mpnlTaskHeader;
	private RoundButton mbtnTaskInfo;
	private PopOver mpopTaskInfo;
	private ScrollPane mpnlTaskSetup;
	private Label mlblTaskNone;
	private Label mlblTaskNoSetup;

	private ObjectProperty<AGAMTaskSetupPane> mpropTaskSetup;

	private GAMTaskSetupAddCreativeToLineItem mpnlTaskSetupAddCreativeToLineItem;

	private GAMServerBridge mbridge;

	public ActionGAMPane()
	{
		super();
		// The inherited connection status label is shown along the dialog's bottom edge.
		dialogBottomProperty().set(getLabelConnectionStatus());
	}

	@Override
	public void clearImpl()
	{
		super.clearImpl();
	}

	@Override
	public AWorkflowActionModel createModel(){ return new ClientActionGAMModel(); }

	@Override
	protected void dataModelChanged(AWorkflowActionModel mod)
	{
		// The server is chosen before the task, so the server listener already holds the right
		// bridge when the task pane is created and reads it.
		getComboServer().setSelectedVCID(((ActionGAMModel)mod).getGAMServerVCID());
		// Clearing first lets the setValue below count as a change even when the task is the same,
		// so the value listener rebuilds the task pane through updateTaskView.
		getComboTask().getSelectionModel().clearSelection();
		getComboTask().setValue(((ActionGAMModel)mod).getTask());
		// By now the task value has been set, so this is the pane for the newly loaded task, or
		// null for tasks without one; it gets the result of createEditableCopy, not mod itself.
		if (taskSetupProperty().get() != null) {
			taskSetupProperty().get().setDataModel(mod.createEditableCopy());
		}

		// Runs after the controls are filled so the inherited handling sees the new state.
		super.dataModelChanged(mod);
	}

	@Override
	protected void fillContent(Pane pnlContent)
	{
		pnlContent.getChildren().addAll(
			getNameAndDescription(),
			getPaneSource(),
			getPaneServer(),
			getPaneTaskHeader(),
			getPaneTaskSetup());

		// Together with the Vgrow below, the task setup area takes all vertical space left over in
		// the content VBox.
		getPaneTaskSetup().setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		VBox.setVgrow(getPaneTaskSetup(), Priority.ALWAYS);
	}

	private GAMServerBridge getBridge(){
		if (mbridge == null) {
			mbridge = new GAMServerBridge();
		}

		return mbridge;
	}

	private Button getButtonTaskInfo()
	{
		if (mbtnTaskInfo == null)
		{
			mbtnTaskInfo = new RoundButton(16);
			mbtnTaskInfo.setGraphic(LFXUtil.createCircleIconPane(16, 12, "info"));
			mbtnTaskInfo.setOnAction((evt) -> {
				Node nodeTaskInfo = null;

				// A missing task maps to GAMTask.NONE because switching on a null enum throws
				// NullPointerException.
				switch ((getComboTask().getValue() == null) ? GAMTask.NONE : getComboTask().getValue())
				{
					default:
						getPopTaskInfo().setContentNode(nodeTaskInfo);
						getPopTaskInfo().show(getButtonTaskInfo());
						break;
				}
			});
		}

		return mbtnTaskInfo;
	}

	private GAMServerComboBox getComboServer()
	{
		if (mcmbServer == null)
		{
			mcmbServer = new GAMServerComboBox();
			// Any server change marks the action as edited through the inherited invalidation
			// listener.
			mcmbServer.valueProperty().addListener(getInvalidationListener());
			// Keeps the current task pane pointed at the chosen server's bridge; clearing the
			// server hands the pane null.
			mcmbServer.valueProperty().addListener((observable, oldValue, newValue) -> {
				if (taskSetupProperty().get() != null) {
					taskSetupProperty().get().serverBridgeProperty().set(newValue == null ? null : ((ClientGAMServerModel)newValue).getBridge());
				}
			});
		}

		return mcmbServer;
	}

	private GAMTaskComboBox getComboTask()
	{
		if (mcmbTask == null)
		{
			mcmbTask = new GAMTaskComboBox();
			mcmbTask.valueProperty().addListener(getInvalidationListener());
			// A task change swaps the setup pane every time; see updateTaskView.
			mcmbTask.valueProperty().addListener((observable, oldValue, newValue) -> {
				updateTaskView();
			});
		}

		return mcmbTask;
	}

	@Override
	protected String getDefaultNameFromUI()
	{
		// Example: a server with network code 1234 gives "GAM #1234"; with no server selected the
		// name is just "GAM".
		return "GAM" + (getComboServer().getValue() == null ? "" : " #" + getComboServer().getValue().getGAMNetworkCode());
	}

	public Label getLabelTaskNoSetup()
	{
		if (mlblTaskNoSetup == null)
		{
			mlblTaskNoSetup = new Label(TextUtil.get("portfolioTaskInfo-noSetupNeeded"));
			mlblTaskNoSetup.getStyleClass().add("empty-content-information-label");
			mlblTaskNoSetup.setWrapText(true);
		}

		return mlblTaskNoSetup;
	}

	public Label getLabelTaskNone()
	{
		if (mlblTaskNone == null)
		{
			mlblTaskNone = new Label(TextUtil.get("portfolioTaskInfo-noneSelected"));
			mlblTaskNone.getStyleClass().add("empty-content-information-label");
		}

		return mlblTaskNone;
	}

	private HBox getPaneServer()
	{
		if (mpnlServer == null)
		{
			mpnlServer = new HBox();
			mpnlServer.getChildren().add(getComboServer());
		}

		return mpnlServer;
	}

	private HBox getPaneTaskHeader()
	{
		if (mpnlTaskHeader == null)
		{
			mpnlTaskHeader = new HBox();
			mpnlTaskHeader.setAlignment(Pos.CENTER_LEFT);
			mpnlTaskHeader.getStyleClass().add("task-header-container");
			mpnlTaskHeader.getChildren().addAll(getComboTask(), getButtonTaskInfo());
		}

		return mpnlTaskHeader;
	}

	private ScrollPane getPaneTaskSetup()
	{
		if (mpnlTaskSetup == null)
		{
			mpnlTaskSetup = new ScrollPane();
			// Fitting both ways makes the task pane stretch to the scroll viewport instead of
			// keeping its preferred size.
			mpnlTaskSetup.setFitToWidth(true);
			mpnlTaskSetup.setFitToHeight(true);
			mpnlTaskSetup.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
			mpnlTaskSetup.getStyleClass().add("task-setup-container");
		}

		return mpnlTaskSetup;
	}

	private GAMTaskSetupAddCreativeToLineItem getPaneTaskSetupAddCreativeToLineItem()
	{
		if (mpnlTaskSetupAddCreativeToLineItem == null)
		{
			mpnlTaskSetupAddCreativeToLineItem = new GAMTaskSetupAddCreativeToLineItem();
		}

		return mpnlTaskSetupAddCreativeToLineItem;
	}

	public PopOver getPopTaskInfo()
	{
		if (mpopTaskInfo == null)
		{
			mpopTaskInfo = LFXUtil.createPopOver(true);
			// The popover title follows the selected task's human-readable name and becomes empty
			// when no task is selected.
			mpopTaskInfo.titleProperty().bind(Bindings.createStringBinding(() ->
			{
				return (getComboTask().getValue() == null) ? ""
					: CorbitClientUtil.getHumanName(getComboTask().getValue());
			}, getComboTask().valueProperty()));
		}

		return mpopTaskInfo;
	}

	@Override
	public List<String> getSupportedClassIDs()
	{
		// Only actions with this class ID are edited by this pane.
		return Arrays.asList("system.action.GAM");
	}

	@Override
	public void setDataModel(AWorkflowActionModel dataOriginal, AWorkflowActionModel dataEditing)
	{
		// Both models are cast so the call reaches the IComparableSetupModel overload of the
		// superclass; a model that doesn't implement it throws ClassCastException here.
		super.setDataModel((IComparableSetupModel)dataOriginal, (IComparableSetupModel)dataEditing);
	}

	private ObjectProperty<AGAMTaskSetupPane> taskSetupProperty()
	{
		if (mpropTaskSetup == null)
		{
			mpropTaskSetup = new SimpleObjectProperty<AGAMTaskSetupPane>(this, "task setup");
			// Only the current task pane should report edits, so the invalidation listener moves
			// from the old pane to the new one.
			mpropTaskSetup.addListener((observable, oldValue, newValue) -> {
				if (oldValue != null) {
					oldValue.latestChangeTimeProperty().removeListener(getInvalidationListener());
				}

				if (newValue != null) {
					// A null new value leaves the scroll content as it is; updateTaskView sets
					// that content itself.
					getPaneTaskSetup().setContent(newValue);
					newValue.latestChangeTimeProperty().addListener(getInvalidationListener());
					// The new pane gets the bridge of whatever server is selected right now, or
					// null.
					newValue.serverBridgeProperty().set(getComboServer().getValue() == null ? null : ((ClientGAMServerModel)getComboServer().getValue()).getBridge());
				}
			});
		}

		return mpropTaskSetup;
	}

	private void updateTaskView()
	{
		boolean fHasTaskInfo = false;
		boolean fHasDestination = false;

		// Clearing the content and the property first detaches the old pane's change listener
		// before any replacement is installed.
		getPaneTaskSetup().setContent(null);
		taskSetupProperty().set(null);

		switch ((getComboTask().getValue() == null) ? GAMTask.NONE : getComboTask().getValue())
		{
			// The add-creative pane is created once and reused whenever that task is chosen again.
			case ADD_CREATIVE_TO_LINE_ITEM:
				taskSetupProperty().set(getPaneTaskSetupAddCreativeToLineItem());
				break;
			// Task values with no case here leave the setup area empty.
			case NONE:
				getPaneTaskSetup().setContent(getLabelTaskNone());
				break;
		}

		// Adds the inherited destination pane if it isn't shown; otherwise removes it and resets
		// the field, so getPaneDestination would build a new one next time.
		if (fHasDestination)
		{
			if (mpnlDestination == null)
			{
				getPaneContent().getChildren().add(getPaneDestination());
			}
		}
		else if (mpnlDestination != null)
		{
			getPaneContent().getChildren().remove(mpnlDestination);
			mpnlDestination = null;
		}

		// Hiding the popover keeps it from showing info for the task that was just replaced.
		getButtonTaskInfo().setVisible(fHasTaskInfo);
		getPopTaskInfo().hide();
	}

	@Override
	protected void updateToDataModel(AWorkflowActionModel mod)
	{
		((ActionGAMModel)mod).setGAMServerVCID(getComboServer().getValue() == null ? "" : getComboServer().getValue().getVCID());
		((ActionGAMModel)mod).setTask(getComboTask().getValue());
		// The task pane writes its own task-specific fields into the same model.
		if (taskSetupProperty().get() != null) {
			taskSetupProperty().get().updateToDataModel(((ActionGAMModel)mod));
		}

		// Runs last, after all GAM fields have been written.
		super.updateToDataModel(mod);
	}
}
