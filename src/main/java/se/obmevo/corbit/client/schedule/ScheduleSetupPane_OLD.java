/*
 * Shows the same two-part schedule form as a standalone editor, with the inputs centered in an
 * LBorderPane and a Cancel and Save button row at the bottom. The schedule property pushes its
 * model into the standard and additional sub-panes, and getUpdatedSchedule copies their edits back
 * into that model. Every change runs through fireChange, which first recomputes whether Save is
 * enabled from both sub-panes' canSave and then notifies listeners. Save makes both sub-panes save
 * and then fires editing done. Cancel fires editing cancel without saving anything.
 */
package se.obmevo.corbit.client.schedule;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import se.obmevo.corbit.common.ScheduleModel;
import se.obmevo.fx.AChangePane;
import se.obmevo.fx.LBorderPane;
import se.obmevo.util.TextUtil;

public class ScheduleSetupPane_OLD extends AChangePane
   {
   // ...properties...
   public ObjectProperty<ScheduleModel> mpropSchedule;

   // Nested nodes
   private Label                    mlblStandard;
   private ScheduleSetupStandardPane mpnlStandard;
   private Label                    mlblAdditional;
   private ScheduleSetupAdditionalPane mpnlAdditional;
   private HBox                     mpnlButton;
   private Button                   btnSaveButton;
   private Button                   btnCancelButton;

   public ScheduleSetupPane_OLD()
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

      LBorderPane pnl = new LBorderPane();
      pnl.getStyleClass().add("main");
      pnl.setCenter(pnlInput);
      pnl.setBottom(getPaneButton());
      getChildren().add(pnl);
      }

   @Override
   protected void clearImpl()
      {
      getTabStandard().clear();
      getTabAdditional().clear();
      }

   @Override
   public void fireChange ()
      {
      // The order matters: the Save button state is recomputed before super.fireChange notifies
      // listeners, so anything reacting to the change already sees the current enabled state.
      updateSaveState();
      super.fireChange();
      }

   protected Button getButtonCancel()
      {
      if (btnCancelButton == null)
         {
         btnCancelButton = new Button();
         btnCancelButton = new Button(TextUtil.get("cancel"));
         // Cancel only signals the end of editing; neither tab is saved or cleared here.
         btnCancelButton.setOnAction(evt -> fireEditingCancel());
         }
      return btnCancelButton;
      }
   protected Button getButtonSave()
      {
      if (btnSaveButton == null)
         {
         btnSaveButton = new Button(TextUtil.get("save"));
         // Save stays disabled until the first fireChange runs updateSaveState.
         btnSaveButton.setDisable(true);
         btnSaveButton.setOnAction(evt ->
            {
            // Both tabs save, standard first, before editing done is fired, so whoever handles
            // editing done sees the saved state.
            getTabStandard().save();
            getTabAdditional().save();
            fireEditingDone();
            });
         }
      return btnSaveButton;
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
   protected HBox getPaneButton()
      {
      if (mpnlButton == null)
         {
         mpnlButton = new HBox();
         // Cancel is added before Save, so the row reads Cancel then Save, aligned to the right
         // edge.
         mpnlButton.setAlignment(Pos.BASELINE_RIGHT);
         mpnlButton.getStyleClass().addAll("button-container");
         mpnlButton.getChildren().addAll(getButtonCancel(), getButtonSave());
         }
      return mpnlButton;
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
         // Edits in the additional pane reach fireChange through this listener, which keeps the
         // Save button state current.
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
      // Both tabs write into the same model object that getSchedule returns, so a schedule must
      // already be set.
      getTabStandard().updateToDataModel(getSchedule());
      getTabAdditional().updateToDataModel(getSchedule());
      return getSchedule();
      }

   public ObjectProperty<ScheduleModel> scheduleProperty ()
      {
      if (mpropSchedule == null)
         {
         mpropSchedule = new SimpleObjectProperty<>(this, "schedule");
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

   private void updateSaveState()
      {
      // Save is enabled only when both tabs can save. For example, standard true and additional
      // false gives setDisable(true).
      getButtonSave().setDisable(!getTabStandard().canSave() || !getTabAdditional().canSave());
      }
   }
