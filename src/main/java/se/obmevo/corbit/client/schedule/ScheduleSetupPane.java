/*
 * Builds a vertical form with a headline and a sub-pane for the standard schedule setup, followed
 * by a headline and a sub-pane for the additional setup. The ScheduleModel held in the schedule
 * property is pushed into both sub-panes whenever that property changes. getUpdatedSchedule writes
 * the sub-panes' edits back into that same model object and returns it. Each sub-pane's
 * latestChangeTime feeds the invalidation listener inherited from AChangePane, so edits in either
 * one propagate upward. Labels and sub-panes are created lazily on the first getter call, so the
 * constructor and every later method share the same instances.
 */
package se.obmevo.corbit.client.schedule;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Label;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import se.obmevo.corbit.common.ScheduleModel;
import se.obmevo.fx.AChangePane;
import se.obmevo.util.TextUtil;

public class ScheduleSetupPane extends AChangePane
   {
   // ...properties...
   public ObjectProperty<ScheduleModel> mpropSchedule;

   // Nested nodes
   private Label                    mlblStandard;
   private ScheduleSetupStandardPane mpnlStandard;
   private Label                    mlblAdditional;
   private ScheduleSetupAdditionalPane mpnlAdditional;

   public ScheduleSetupPane()
      {
      getStyleClass().add("schedule-setup-container");
      //--- Container for both tabs
      VBox pnlInput = new VBox();
      pnlInput.setSpacing(13);
      pnlInput.getStyleClass().add("input");
      pnlInput.getChildren().add(getLabelStandard());
      pnlInput.getChildren().add(getTabStandard());
      pnlInput.getChildren().add(getLabelAdditional());
      pnlInput.getChildren().add(getTabAdditional());
      pnlInput.setMaxWidth(Double.MAX_VALUE);
      // getTabAdditional returns the instance already added above, so this growth setting applies
      // to the shown additional pane and lets it take spare vertical height.
      VBox.setVgrow(getTabAdditional(), Priority.SOMETIMES);

      getChildren().add(pnlInput);
      }

   @Override
   protected void clearImpl()
      {
      // Clearing only delegates; the schedule property keeps its model.
      getTabStandard().clear();
      getTabAdditional().clear();
      }

   protected Label getLabelAdditional()
      {
      if (mlblAdditional == null)
         {
         mlblAdditional = new Label(TextUtil.get("additionalSetup"));
         mlblAdditional.getStyleClass().addAll("headline");
         }
      return mlblAdditional;
      }

   protected Label getLabelStandard()
      {
      if (mlblStandard == null)
         {
         mlblStandard = new Label(TextUtil.get("standardSetup"));
         mlblStandard.getStyleClass().addAll("headline");
         }
      return mlblStandard;
      }

   // ...schedule...
   public ScheduleModel getSchedule ()
      {
      return scheduleProperty().get();
      }
   protected ScheduleSetupAdditionalPane getTabAdditional()
      {
      if (mpnlAdditional == null)
         {
         mpnlAdditional = new ScheduleSetupAdditionalPane();
         // Every edit recorded in the sub-pane's latestChangeTime triggers this pane's
         // invalidation listener, which is how a change inside a tab reaches listeners of this
         // pane.
         mpnlAdditional.latestChangeTimeProperty().addListener(getInvalidationListener());
         }
      return mpnlAdditional;
      }
   protected ScheduleSetupStandardPane getTabStandard()
      {
      if (mpnlStandard == null)
         {
         mpnlStandard = new ScheduleSetupStandardPane();
         mpnlStandard.latestChangeTimeProperty().addListener(getInvalidationListener());
         }
      return mpnlStandard;
      }
   public ScheduleModel getUpdatedSchedule ()
      {
      // Both tabs write into the one object returned by getSchedule, standard first and then
      // additional. A schedule must have been set beforehand, because the standard pane calls a
      // setter on the model it receives.
      getTabStandard().updateToDataModel(getSchedule());
      getTabAdditional().updateToDataModel(getSchedule());
      return getSchedule();
      }

   public ObjectProperty<ScheduleModel> scheduleProperty ()
      {
      if (mpropSchedule == null)
         {
         mpropSchedule = new SimpleObjectProperty<>(this, "schedule");
         // A ChangeListener does not fire when the same model instance is set again, so re-setting
         // an unchanged model does not reload the tabs.
         mpropSchedule.addListener((observable, oldV, newV) ->
            {
            getTabStandard().setDataModel(newV);
            getTabAdditional().setDataModel(newV);
            });
         }
      return mpropSchedule;
      }
   public void setSchedule(ScheduleModel mod)
      {
      scheduleProperty().set(mod);
      }
   }
