/*
 * Lets the user pick a ScheduleTask from a combo box limited to the tasks given to the
 * constructor, and shows the matching interval setup pane next to it in a grid. dataModelChanged
 * loads the incoming model into all four interval panes, selects the model's task or falls back to
 * the first combo item, and then runs updateType. updateType swaps the pane for the selected task
 * into a StackPane. updateToDataModel stores the selected task in the model and lets only the pane
 * for that task write its fields. checkCanSave likewise consults only that pane.
 */
package se.obmevo.corbit.client.schedule;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;

import se.obmevo.corbit.common.ScheduleModel;
import se.obmevo.corbit.common.ScheduleTask;
import se.obmevo.fx.ASetupPane;
import se.obmevo.fx.BComboBox;
import se.obmevo.util.TextUtil;

public class ScheduleSetupStandardPane extends ASetupPane<ScheduleModel>
   {
   private List<ScheduleTask> mlstTaskAvailable;
   private GridPane mpnlSetup;
   private BComboBox<ScheduleTask> mcmbType;
   private StackPane mpnlSetupContainer;
   private ScheduleIntervalSecondSetupPane mpnlSecond;
   private ScheduleIntervalHourSetupPane mpnlHour;
   private ScheduleIntervalDaySetupPane mpnlDay;
   private ScheduleIntervalWeekSetupPane mpnlWeek;

   public ScheduleSetupStandardPane()
      {
      // NONE is listed first, so it becomes combo item 0, which dataModelChanged uses as the
      // fallback.
      this(ScheduleTask.NONE, ScheduleTask.SECONDLY, ScheduleTask.HOURLY, ScheduleTask.DAILY, ScheduleTask.WEEKLY);
      }

   public ScheduleSetupStandardPane(ScheduleTask... scheduleTasks)
      {
      // Tasks must be collected before getComboType first runs (via getPaneMainGrid below),
      // because the combo copies this list once when it is created; tasks added later would not
      // appear.
      for (ScheduleTask task : scheduleTasks)
         getAvailableTasks().add(task);

      getStyleClass().add("schedule-setup");
      getStyleClass().add("standard");
      getChildren().add(getPaneMainGrid());
      // updateType reads the container field directly, so it must run after getPaneMainGrid has
      // created that field. Here the combo value is still null, so the container is just emptied.
      updateType();
      }

   @Override
   protected void clearImpl()
      {
      getPaneIntervalSecondSetup().setDataModel(null);
      getPaneIntervalHourSetup().setDataModel(null);
      getPaneIntervalDaySetup().setDataModel(null);
      getPaneIntervalWeekSetup().setDataModel(null);
      }

   @Override
   public boolean checkCanSave()
      {
      // Only the pane for the selected type decides. NONE, AUTOMATED and any other value are
      // always savable, since they have no interval input.
      switch (getComboType().getValue())
         {
         case SECONDLY: return getPaneIntervalSecondSetup().canSave();
         case HOURLY: return getPaneIntervalHourSetup().canSave();
         case DAILY: return getPaneIntervalDaySetup().canSave();
         case WEEKLY: return getPaneIntervalWeekSetup().canSave();
         case AUTOMATED: return true;
         case NONE: return true;
         default: return true;
         }
      }

   private ListCell<ScheduleTask> createTypeCell()
      {
      return new ListCell<ScheduleTask>()
         {
         @Override
         protected void updateItem(ScheduleTask item, boolean fEmpty)
            {
            super.updateItem(item, fEmpty);
            // The switch runs only for non-empty cells, whose item is a ScheduleTask. The default
            // branch labels NONE and any task not listed.
            if (fEmpty == false)
               {
               switch (item)
                  {
                  case SECONDLY: setText(TextUtil.get("intervalSecond")); break;
                  case HOURLY: setText(TextUtil.get("intervalHour")); break;
                  case DAILY: setText(TextUtil.get("intervalDay")); break;
                  case WEEKLY: setText(TextUtil.get("intervalWeek")); break;
                  case AUTOMATED: setText(TextUtil.get("automatedScan")); break;
                  default: setText(TextUtil.get("noStandardSchedule")); // NONE
                  }
               }
            }
         };
      }

   @Override
   protected void dataModelChanged(ScheduleModel model)
      {
      // A null model is ignored, leaving the panes and the combo selection unchanged.
      if (model == null)
         return;

      // Update all panes no matter what.
      getPaneIntervalDaySetup().setDataModel(model);
      getPaneIntervalHourSetup().setDataModel(model);
      getPaneIntervalSecondSetup().setDataModel(model);
      getPaneIntervalWeekSetup().setDataModel(model);
      switch (model.getScheduleTask())
         {
         default:
            // A task outside the available list falls back to item 0. With the default
            // constructor, AUTOMATED becomes NONE; with tasks (HOURLY, DAILY), a WEEKLY model
            // selects HOURLY.
            if (getAvailableTasks().contains(model.getScheduleTask()))
               getComboType().setValue(model.getScheduleTask());
            else
               getComboType().setValue(getComboType().getItems().get(0)); // select the first combo item.
            // The value listener does not fire when the selection stays the same, so this call
            // still shows the right pane after a new model arrives.
            updateType();
         }
      }
   private List<ScheduleTask> getAvailableTasks()
      {
      if (mlstTaskAvailable == null) mlstTaskAvailable = new ArrayList<>();
      return mlstTaskAvailable;
      }

   private BComboBox<ScheduleTask> getComboType()
      {
      if (mcmbType == null)
         {
         mcmbType = new BComboBox<>();
         mcmbType.setCellFactory(listView -> createTypeCell());
         mcmbType.setButtonCell(createTypeCell());
         mcmbType.getItems().addAll(getAvailableTasks());
         // The first listener reports the change to the parent; the second swaps the visible
         // interval pane.
         mcmbType.valueProperty().addListener(getInvalidationListener());
         mcmbType.valueProperty().addListener(observable -> updateType());
         }
      return mcmbType;
      }
   private ScheduleIntervalDaySetupPane getPaneIntervalDaySetup()
      {
      if (mpnlDay == null)
         {
         mpnlDay = new ScheduleIntervalDaySetupPane();
         mpnlDay.latestChangeTimeProperty().addListener(getInvalidationListener());
         }
      return mpnlDay;
      }
   private ScheduleIntervalHourSetupPane getPaneIntervalHourSetup()
      {
      if (mpnlHour == null)
         {
         mpnlHour = new ScheduleIntervalHourSetupPane();
         // The hour pane starts with its own fresh model with interval 1, and the second pane with
         // 15, until dataModelChanged replaces them. The day and week panes get no starting model.
         mpnlHour.setDataModel(new ScheduleModel().setInterval(1));
         mpnlHour.latestChangeTimeProperty().addListener(getInvalidationListener());
         }
      return mpnlHour;
      }
   private ScheduleIntervalSecondSetupPane getPaneIntervalSecondSetup()
      {
      if (mpnlSecond == null)
         {
         mpnlSecond = new ScheduleIntervalSecondSetupPane();
         mpnlSecond.setDataModel(new ScheduleModel().setInterval(15));
         mpnlSecond.latestChangeTimeProperty().addListener(getInvalidationListener());
         }
      return mpnlSecond;
      }
   private ScheduleIntervalWeekSetupPane getPaneIntervalWeekSetup()
      {
      if (mpnlWeek == null)
         {
         mpnlWeek = new ScheduleIntervalWeekSetupPane();
         mpnlWeek.latestChangeTimeProperty().addListener(getInvalidationListener());
         }
      return mpnlWeek;
      }
   public GridPane getPaneMainGrid()
      {
      if (mpnlSetup == null)
         {
         mpnlSetup = new GridPane();
         mpnlSetup.setMaxWidth(Double.MAX_VALUE);
         GridPane.setHgrow(mpnlSetup, Priority.ALWAYS);
         mpnlSetup.setHgap(13);
         mpnlSetup.setVgap(13);
         // Combo in column 0, interval pane container in column 1, both top-aligned so their rows
         // start level.
         mpnlSetup.add(getComboType(), 0, 0, 1, 1);
         mpnlSetup.add(getPaneSetupContainer(), 1, 0, 1, 1);
         GridPane.setValignment(getComboType(), VPos.TOP);
         GridPane.setValignment(getPaneSetupContainer(), VPos.TOP);
         }
      return mpnlSetup;
      }

   private StackPane getPaneSetupContainer()
      {
      if (mpnlSetupContainer == null)
         {
         mpnlSetupContainer = new StackPane();
         }
      return mpnlSetupContainer;
      }
   @Override
   public void saveToBackend(ScheduleModel mod)
      {
      }

   @Override
   protected void updateToDataModel(ScheduleModel model)
      {
      // For NONE or AUTOMATED only the task is written, so the model keeps whatever interval
      // values it already held.
      model.setScheduleTask(getComboType().getValue());
      switch (getComboType().getValue())
         {
         case SECONDLY: getPaneIntervalSecondSetup().updateToDataModel(model); break;
         case HOURLY: getPaneIntervalHourSetup().updateToDataModel(model); break;
         case DAILY: getPaneIntervalDaySetup().updateToDataModel(model); break;
         case WEEKLY: getPaneIntervalWeekSetup().updateToDataModel(model); break;
         default: break;
         }
      }
   private void updateType()
      {
      // Staying null means the container ends up empty.
      Node nodeSetup = null;

      if (getComboType().getValue() != null)
         {
         switch (getComboType().getValue())
            {
            case SECONDLY: nodeSetup = getPaneIntervalSecondSetup(); break;
            case HOURLY: nodeSetup = getPaneIntervalHourSetup(); break;
            case DAILY: nodeSetup = getPaneIntervalDaySetup(); break;
            case WEEKLY: nodeSetup = getPaneIntervalWeekSetup(); break;
            case NONE:
            // NONE and AUTOMATED have no setup pane, so nothing is shown for them.
            case AUTOMATED: nodeSetup = null; // For not implemented automations...
            }
         }
      // Clearing first keeps at most one interval pane in the StackPane at a time.
      mpnlSetupContainer.getChildren().clear();
      if (nodeSetup != null)
         mpnlSetupContainer.getChildren().add(nodeSetup);
      }
   }
