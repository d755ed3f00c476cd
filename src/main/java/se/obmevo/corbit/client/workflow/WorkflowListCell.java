/*
 * Renders one live workflow as a list row with a state box, a notification area, a title, activity
 * text and a statistics pane, plus hover buttons for toggling the running state, editing and
 * clearing. updateItemImpl moves the message and suspension listeners from the previous item to
 * the new one, so later changes refresh the activity text and the title. Every UI update is posted
 * with Platform.runLater. setState records the last state shown, swaps CSS pseudo-classes and sets
 * the button text, and toggleState reads that state to decide whether to request start or stop.
 * The auto-activate combo writes auto-activate flags to setup models and saves them.
 */
package se.obmevo.corbit.client.workflow;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.css.PseudoClass;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

import se.obmevo.corbit.client.ADefaultListCell;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.ServerBridge;
import se.obmevo.corbit.common.LiveWorkflowMessageType;
import se.obmevo.corbit.common.LiveWorkflowModel;
import se.obmevo.corbit.common.StationRunningState;
import se.obmevo.corbit.common.WorkflowSetupModel;
import se.obmevo.core.LUtil;
import se.obmevo.util.TextUtil;

public class WorkflowListCell extends ADefaultListCell<LiveWorkflowModel> {

  /**
   * The item whose listeners are currently attached, kept here so updateItemImpl can detach them
   * before switching items, and read by the listener callbacks when they run.
   */
  private LiveWorkflowModel           mitem              = null;
  private Label                       mlblTitle;
  private Label                       mlblActivityStatus;
  private WorkflowStatePane           mpnlStatistics;
  /**
   * Last state applied by setState, null until its first call; toggleState switches on it.
   */
  private StationRunningState         mState             = null;
  private StackPane                   mpnlStateContainer;
  private Region                      mpnlState;
  private Button                      mbtnToggleState;
  private AutoActivateActionComboBox  mcmbAutoActivateAction;
  /**
   * Listener Message PropertyChange.
   */
  private transient PropertyChangeListener mlistenerMessage   = null;
  /**
   * Created once and reused so the instance passed to removePropertyChangeListener is the same one
   * that was added.
   */
  private transient PropertyChangeListener mlistenerSuspended = null;

  @Override
  protected Node initHoverContent() {
    HBox pnl = new HBox();
    pnl.setAlignment(Pos.CENTER_RIGHT);
    pnl.setFillHeight(true);
    pnl.getChildren().addAll(
      getButtonToggleState(),
      getEditButton(),
      getClearButton()
    );
    // Lets each hover button widen to share the right-aligned strip.
    HBox.setHgrow(getButtonToggleState(), Priority.ALWAYS);
    HBox.setHgrow(getEditButton(), Priority.ALWAYS);
    HBox.setHgrow(getClearButton(), Priority.ALWAYS);
    return pnl;
  }

  @Override
  protected Pane initMainContainer() {
    HBox pnl = new HBox();
    pnl.setMaxWidth(Double.MAX_VALUE);
    pnl.setAlignment(Pos.CENTER_LEFT);
    pnl.getStyleClass().addAll("cell-renderer", "padded-cell");
    pnl.getChildren().addAll(
      getStateContainer(),
      getPaneNotification(),
      getLabelTitle(),
      getLabelActivityStatus(),
      getPaneStatistics()
    );
    // Keeps the title from shrinking below 20 pixels when the activity label claims the spare
    // width.
    getLabelTitle().setMinWidth(20);

    // Only the activity label grows, so it fills the remaining width and its right alignment
    // pushes its text toward the statistics pane.
    HBox.setHgrow(getLabelActivityStatus(), Priority.ALWAYS);
    return pnl;
  }

  /**
   * Method getActivityText.
   *
   * @param data LiveWorkflowModel
   * @return String
   */
  protected String getActivityText(LiveWorkflowModel data) {
    StringBuffer str = new StringBuffer();
    StringBuffer strExtra = new StringBuffer();
    // The message switch runs before the null check on data, so message is forced to null when
    // data is null to avoid touching it.
    LiveWorkflowMessageType message = data == null ? null : data.getMessageData();
    if (message != null) {
      switch (message) {
        case DOWNLOADS:
          // DOWNLOADS expects at least two message arguments, appended after an arrow character
          // with spaces between them.
          strExtra.append("\u21E3 ").append(" ").append(data.getMessageArguments().get(0)).append(" ")
                  .append(data.getMessageArguments().get(1));
          break;
        case NEXT_SCAN:
          // The first argument is epoch milliseconds; only the time is shown when it falls on
          // today's date, otherwise both date and time.
          String strToday = LUtil.getTime("yyyy-MM-dd");
          String strDate = LUtil.getTime(Long.parseLong(data.getMessageArguments().get(0)), "yyyy-MM-dd");
          String strTime = LUtil.getTime(Long.parseLong(data.getMessageArguments().get(0)), "HH:mm:ss");
          strExtra.append(TextUtil.get("nextScan")).append(": ")
                  .append(strToday.equals(strDate) ? strTime : strDate + " "+strTime);
          break;
              default:
          break;
      }
    }

    if (data == null) {
      return "";
    }
    // States not listed here leave the main text empty, so only the message suffix, if any, is
    // returned.
    switch (data.getRunningState()) {
      case STOPPED:
        str.append(TextUtil.get("stopped"));
        break;
      case STARTING:
        // timeToStart is in milliseconds and is truncated to whole seconds, e.g. 2500 becomes 2.
        str.append(TextUtil.get("startingIn_X_seconds", "" + (int) (data.getTimeToStart() / 1000)));
        break;
      case RESTARTS_STOPPING:
      case STOPPING:
        str.append(TextUtil.get("stopping"));
        break;
      case RUNNING:
        str.append(TextUtil.get("running"));
        // Determine nextScan
        JSONObject json = data.getNextSourceScan();
        long lNextScan = 0;
        long lNextScanT = 0;
        boolean fHasAuto = false;
        for (String strSourceVCID : json.keySet()) {
          lNextScanT = json.getLong(strSourceVCID);
          if (lNextScanT == -100) {
            fHasAuto = true;
            continue;
          }
          if (lNextScanT != 0) {
            lNextScan = lNextScan == 0 ? lNextScanT : Math.min(lNextScan, lNextScanT);
          }
        }
        // With no automated source and no positive time, the next scan is shown as a dash.
        if (!fHasAuto && lNextScan <= 0) {
          str.append(" - ");
          str.append(TextUtil.get("nextScan")).append(": ");
          str.append("-");
        } else {

          StringBuffer strNext = new StringBuffer();
          str.append(" - ");
          str.append(TextUtil.get("nextScan")).append(": ");
          // A positive time is formatted, then the automated text is joined with " + " when both
          // apply, e.g. a time followed by " + " and the automatedScan text.
          if (lNextScan > 0) {

            // Show the date only when the next scan is not on the current day of the year
            Calendar calNext = Calendar.getInstance();
            calNext.setTime(new Date(lNextScan));

            Calendar calNow = Calendar.getInstance();

            // Only the day of year is compared, not the year.
            if (calNext.get(Calendar.DAY_OF_YEAR) != calNow.get(Calendar.DAY_OF_YEAR)) {
              strNext.append(LUtil.getTime(calNext.getTime(), "yyyy-MM-dd HH:mm:ss"));
            } else {
              strNext.append(LUtil.getTime(calNext.getTime(), "HH:mm:ss"));
            }
          }
          if (fHasAuto) {
            if (strNext.length() > 0) {
              strNext.append(" + ");
            }
            strNext.append(TextUtil.get("automatedScan"));
          }
          str.append(strNext.toString());
        }
        break;
      default:
        break;
    }
    // The message suffix is added after one space only when it has content.
    return str.toString() + (strExtra.isEmpty() ? ("") : (" " + strExtra.toString()));
  }

  /**
   * Method getButtonToggleState.
   *
   * @return Button
   */
  public Button getButtonToggleState() {
    // Created lazily; the same button is placed in the hover content and restyled by setState.
    if (mbtnToggleState == null) {
      mbtnToggleState = new Button();
      mbtnToggleState.getStyleClass().addAll("station-toggle-state", "flat-button");
      mbtnToggleState.setMaxHeight(Double.MAX_VALUE);
      mbtnToggleState.setMaxWidth(Double.MAX_VALUE);
      mbtnToggleState.setOnAction(evt -> toggleState());
    }
    return mbtnToggleState;
  }

  /**
   * Method getComboAutoActivateAction.
   * 
   * @return AutoActivateActionComboBox
   */
  private AutoActivateActionComboBox getComboAutoActivateAction() {
    // Built lazily with three fixed options; the listener below acts on whichever workflow ids
    // were last given to the combo.
    if (mcmbAutoActivateAction == null) {
      mcmbAutoActivateAction = new AutoActivateActionComboBox();
      mcmbAutoActivateAction.getItems().add(new AutoActivateActionData(TextUtil.get("ignoreAutoActivate"), AutoActivateAction.IGNORE));
      mcmbAutoActivateAction.getItems().add(new AutoActivateActionData(TextUtil.get("setAutoActivate"), AutoActivateAction.SET));
      mcmbAutoActivateAction.getItems().add(new AutoActivateActionData(TextUtil.get("setAutoActivateAndStart"), AutoActivateAction.SET_AND_START));

      // A ChangeListener fires only when the selection changes, so picking the current option
      // again does nothing. Every branch clears preferredAutoActivate and saves each model found;
      // ids with no model are skipped.
      mcmbAutoActivateAction.valueProperty().addListener((ChangeListener)
              (observable, oldValue, newValue) -> {
                // Set / unset the required auto active/start from the combo
                AutoActivateActionData newV = (AutoActivateActionData) newValue;
                if (newV != null) {
                  WorkflowSetupModel mod = null;
                  switch (newV.getAction()) {
                    case IGNORE:
                      for (String strVCID : mcmbAutoActivateAction.getWorkflowVCID()) {
                        mod = CorbitClientUtil.getWorkflowSetupManager().getModelWithVCID(strVCID);
                        if (mod != null) {
                          mod.setAutoActivate(false);
                          mod.setPreferredAutoActivate(false);
                          CorbitClientUtil.saveWorkflowToBackend(mod,100);

                        }
                      }
                      break;
                    case SET:
                      for (String strVCID : mcmbAutoActivateAction.getWorkflowVCID()) {
                        mod = CorbitClientUtil.getWorkflowSetupManager().getModelWithVCID(strVCID);
                        if (mod != null) {
                          mod.setAutoActivate(true);
                          mod.setPreferredAutoActivate(false);
                          CorbitClientUtil.saveWorkflowToBackend(mod,100);
                        }
                      }
                      break;
                    // SET_AND_START also asks the server to run the workflow before saving the
                    // model.
                    case SET_AND_START:
                      for (String strVCID : mcmbAutoActivateAction.getWorkflowVCID()) {
                        mod = CorbitClientUtil.getWorkflowSetupManager().getModelWithVCID(strVCID);
                        if (mod != null) {
                          mod.setAutoActivate(true);
                          mod.setPreferredAutoActivate(false);
                                  ServerBridge.getCommonInstance().doSetWorkflowRunning(mod.getVCID(), true);
                          CorbitClientUtil.saveWorkflowToBackend(mod,100);
                        }
                      }
                      break;
                    default:
                      break;
                  }
                }
              });

    }
    return mcmbAutoActivateAction;
  }

  /**
   * Method getLabelActivityStatus.
   *
   * @return Label
   */
  private Label getLabelActivityStatus() {
    if (mlblActivityStatus == null) {
      mlblActivityStatus = new Label();
      mlblActivityStatus.setMaxWidth(Double.MAX_VALUE);
      mlblActivityStatus.setAlignment(Pos.CENTER_RIGHT);
      mlblActivityStatus.getStyleClass().add("status");
    }
    return mlblActivityStatus;
  }

  /**
   * Method getLabelTitle.
   *
   * @return Label
   */
  public Label getLabelTitle() {
    if (mlblTitle == null) {
      mlblTitle = new Label();
      mlblTitle.setAlignment(Pos.CENTER_LEFT);
      mlblTitle.getStyleClass().add("title");
    }
    return mlblTitle;
  }

  private PropertyChangeListener getListenerMessage() {
    if (mlistenerMessage == null) {
      mlistenerMessage = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {

          // Reads mitem when the task runs, not the event source, so the text reflects whichever
          // item the cell holds at that moment.
          Platform.runLater(() -> getLabelActivityStatus().setText(getActivityText(mitem)));
        }
      };
    }
    return mlistenerMessage;
  }

  private PropertyChangeListener getListenerSuspended() {
    if (mlistenerSuspended == null) {
      mlistenerSuspended = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
			// updateTitle posts its own work to the FX thread, so no runLater is needed here.
			updateTitle();
        }
      };
    }
	return mlistenerSuspended;
  }

  /**
   * Method getPaneStatistics.
   *
   * @return WorkflowStatePane
   */
  private WorkflowStatePane getPaneStatistics() {
    if (mpnlStatistics == null) {
      mpnlStatistics = new WorkflowStatePane();
      mpnlStatistics.getStyleClass().add("workflow-list-cell-statistics");
    }
    return mpnlStatistics;
  }

  /**
   * Method getStateContainer.
   *
   * @return StackPane
   */
  public StackPane getStateContainer() {
    if (mpnlStateContainer == null) {
      mpnlStateContainer = new StackPane();
      mpnlStateContainer.getStyleClass().addAll("state-container");
      mpnlStateContainer.getChildren().add(getStatePane());
    }
    return mpnlStateContainer;
  }

  /**
   * Method getStatePane.
   *
   * @return Region
   */
  public Region getStatePane() {
    if (mpnlState == null) {
      mpnlState = new Region();
      mpnlState.setMaxHeight(Double.MAX_VALUE);
      mpnlState.setMaxWidth(Double.MAX_VALUE);
      mpnlState.getStyleClass().addAll("state-box");
    }
    return mpnlState;
  }

  /**
   * Method setState.
   *
   * @param state StationRunningState
   */
  protected void setState(StationRunningState state) {
    // Repeating the current state returns early; the first call always passes because mState
    // starts null.
    if (state == mState) {
      return;
    }
    mState = state;

    // Reset the button state
    boolean fRunning = false;
    // Every state pseudo-class is cleared first so only the new state's class stays active on both
    // the box and the button.
    for (StationRunningState stateTmp : StationRunningState.values()) {
      getStatePane().pseudoClassStateChanged(PseudoClass.getPseudoClass(stateTmp.getValue()), false);
      getButtonToggleState().pseudoClassStateChanged(PseudoClass.getPseudoClass(stateTmp.getValue()), false);
    }
    getStatePane().pseudoClassStateChanged(PseudoClass.getPseudoClass(state.getValue()), true);
    getButtonToggleState().pseudoClassStateChanged(PseudoClass.getPseudoClass(state.getValue()), true);
    // STARTING and RUNNING make the button offer stop; all other states offer start.
    switch (state) {
      case STARTING:
        fRunning = true;
        break;
      case RUNNING:
        fRunning = true;
        break;
      default:
        break;
    }
    getButtonToggleState().setText(fRunning ? TextUtil.get("stopWorkflow") : TextUtil.get("startWorkflow"));
  }

  /**
   * Method toggleState.
   */
  private void toggleState() {
    // STOPPED and STOPPING request running, so a click while stopping asks to run again; every
    // other state requests stop.
    boolean fRun = false;
    switch (mState) {
      case STOPPED:
        fRun = true;
        break;
      case STOPPING:
        fRun = true;
        break;
      default:
        break;
    }

    // Uses the item reported by the parent cell, not mitem.
    ServerBridge.getCommonInstance().doSetWorkflowRunning(getItem().getVCID(), fRun);
  }

  @Override
  protected void updateItemImpl(LiveWorkflowModel item) {
    // Without detaching, a recycled cell would keep reacting to changes on the item it no longer
    // shows.
    if (mitem != null) {
      mitem.removePropertyChangeListener("messageData", getListenerMessage());
      mitem.removePropertyChangeListener("suspensionCount", getListenerSuspended());
    }
    // Update local and parent
    super.updateItemImpl(item);

    // The statistics pane receives the new item even when it is null.
    getPaneStatistics().setWorkflow(item);

    mitem = item;
    if (mitem != null) {
      mitem.addPropertyChangeListener("messageData", getListenerMessage());
      mitem.addPropertyChangeListener("suspensionCount", getListenerSuspended());
    }
	updateTitle();

    // The posted task captures the item parameter, so a later updateItemImpl call does not change
    // what this task applies.
    Platform.runLater(() -> {
      if (item == null) {
        getLabelActivityStatus().setText("");
        return;
      }
      // The combo is visible only when a setup model exists with preferred auto-activate set;
      // updateNotifications adds it only if it is visible when that method runs.
      getComboAutoActivateAction().setVisible(item.getWorkflowSetupModel() != null && item.getWorkflowSetupModel().isPreferredAutoActivate());
      // The combo is bound to this single workflow id, so its actions affect only this row's
      // workflow.
      getComboAutoActivateAction().setWorkflowVCID(Arrays.asList(item.getVCID()));

      getLabelActivityStatus().setText(getActivityText(item));

      setState(item.getRunningState());
    });

  }

  @Override
  protected void updateNotifications() {

    String[] rgstr = null;
    boolean fWarning = false;
    boolean fError = false;

    // As read here, index 0 holds warning text and index 1 holds error text.
    rgstr = CorbitClientUtil.createNotificationTooltip(notifications());

    // Each flag is true only when its entry exists and is non-empty.
    fWarning = rgstr != null && rgstr.length > 0 && rgstr[0] != null && rgstr[0].length() > 0;
    fError = rgstr != null && rgstr.length > 1 && rgstr[1] != null && rgstr[1].length() > 0;

    getLabelNotification().warningProperty().set(fWarning);
    getLabelNotification().errorProperty().set(fError);
    // Set tooltip
    if (rgstr != null && rgstr.length > 1 && ((rgstr[0] != null && rgstr[0].length() > 0) || (rgstr[1] != null && rgstr[1].length() > 0))) {
      setTooltip(new Tooltip((rgstr[1] != null && rgstr[1].length() > 0 ? rgstr[1] : "") + (rgstr[0] != null && rgstr[0].length() > 0 ? rgstr[0] : "")));
    } else {
      setTooltip(null);
    }

    // The notification area is rebuilt on each call and stays empty when there is neither a
    // warning nor an error.
    getPaneNotification().getChildren().clear();

    if (fWarning || fError) {

      HBox hb = new HBox(8);
      hb.setAlignment(Pos.CENTER_LEFT);
      hb.getChildren().add(getLabelNotification());
      if (getComboAutoActivateAction().isVisible()) {
        hb.getChildren().add(getComboAutoActivateAction());
      }
      getPaneNotification().getChildren().add(hb);
    }
  }

  /**
   * Method updateTitle. Update title from the current item
   */
  private void updateTitle() {
    // Removing label-error first keeps the class from piling up across calls; it is added back
    // only while the suspension count is nonzero, and the tooltip appears only for a non-blank
    // description.
    Platform.runLater(() -> {
      getLabelTitle().getStyleClass().remove("label-error");
      if (mitem!= null && mitem.getSuspendedCount() != 0) {
        getLabelTitle().getStyleClass().add("label-error");
      }

      getLabelTitle().setText(mitem == null ? "" : mitem.getName());
      getLabelTitle().setTooltip(mitem == null || mitem.getDescription().isBlank() ? null : new Tooltip(mitem.getDescription()));
    });
  }
}
