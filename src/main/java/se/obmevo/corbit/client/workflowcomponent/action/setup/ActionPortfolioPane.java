/*
 * Builds the setup form for a Portfolio action: a server combo box, a task combo box with an info
 * button, a scroll area holding the chosen task's setup pane, and a destination pane only for
 * tasks that produce files. Each task change schedules updateTaskView, which rebuilds the setup
 * area and adds or removes the destination pane. The taskSetupProperty listener moves change
 * tracking to the new setup pane and loads it from the editing data model. dataModelChanged pushes
 * a model into the combos and the current setup pane, and updateToDataModel reads server, task and
 * setup fields back.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.controlsfx.control.PopOver;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.portfolio.PortfolioServerBridge;
import se.obmevo.corbit.client.portfolio.PortfolioServerComboBox;
import se.obmevo.corbit.client.portfolio.PortfolioTaskComboBox;
import se.obmevo.corbit.client.portfolio.PortfolioTaskInfoGetAssetDerivative;
import se.obmevo.corbit.client.portfolio.PortfolioTaskInfoGetAssetOriginal;
import se.obmevo.corbit.client.portfolio.PortfolioTaskInfoGetAssets;
import se.obmevo.corbit.client.portfolio.PortfolioTaskInfoListCatalogs;
import se.obmevo.corbit.client.portfolio.PortfolioTaskInfoUpdateAssets;
import se.obmevo.corbit.client.portfolio.PortfolioTaskSetupGetAssetDerivative;
import se.obmevo.corbit.client.portfolio.PortfolioTaskSetupGetAssetOriginal;
import se.obmevo.corbit.client.portfolio.PortfolioTaskSetupGetAssets;
import se.obmevo.corbit.client.portfolio.PortfolioTaskSetupPane;
import se.obmevo.corbit.client.portfolio.PortfolioTaskSetupUpdateAssets;
import se.obmevo.corbit.client.portfolio.PortfolioTaskSetupUpdateFileName;
import se.obmevo.corbit.client.workflowcomponent.action.ClientActionPortfolioModel;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.portfolio.PortfolioTask;
import se.obmevo.corbit.common.wcomponent.action.ActionPortfolioModel;
import se.obmevo.fx.LFXUtil;
import se.obmevo.fx.RoundButton;
import se.obmevo.util.TextUtil;

public class ActionPortfolioPane extends AActionSetupPane
{
   private PortfolioServerComboBox                    mcmbServer;
   private PortfolioTaskComboBox                      mcmbTask;
   private HBox                                       mpnlTaskHeader;
   private RoundButton                                mbtnTaskInfo;
   private PopOver                                    mpopTaskInfo;

   /**
    * Hosts either the selected task's setup pane or an information label.
    */
   private ScrollPane                                 mpnlTaskSetup;

   private Label                                      mlblTaskNone;
   private Label                                      mlblTaskNoSetup;

   /**
    * Holds the setup pane shown for the selected task, or null for tasks without one. Its listener
    * keeps change tracking and data model loading in step with this value.
    */
   private ObjectProperty<PortfolioTaskSetupPane>     mpropTaskSetup;


   /**
    * Cached per task type, so choosing a task again reuses its pane instead of building a new one.
    */
   private PortfolioTaskSetupUpdateAssets             mpnlTaskSetupUpdateAssets;
   private PortfolioTaskSetupGetAssetOriginal         mpnlTaskSetupGetAssetOriginal;
   private PortfolioTaskSetupGetAssetDerivative       mpnlTaskSetupGetAssetDerivative;
   private PortfolioTaskSetupGetAssets                mpnlTaskSetupGetAssets;
   private PortfolioTaskSetupUpdateFileName           mpnlTaskSetupUpdateFileName;

   /**
    * Attached only while the derivative task is selected, to refresh the locked file-name message.
    */
   private ChangeListener<? super Number>             mlistenerDerivativeChange;

   private HBox                                       mpnlServer;

   private PortfolioServerBridge                      mbridge;

   public ActionPortfolioPane()
   {
      dialogBottomProperty().set(getLabelConnectionStatus());
   }


   @Override
   public void clearImpl()
   {
      super.clearImpl();
   }


   @Override
   public AWorkflowActionModel createModel()
   {
      return new ClientActionPortfolioModel();
   }


   @Override
   protected void dataModelChanged(AWorkflowActionModel mod)
   {
      getComboServer().setSelectedVCID(((ActionPortfolioModel)mod).getPortfolioServerVCID());

      // clearing the selection first makes the task view update even when the task is unchanged
      getComboTask().getSelectionModel().clearSelection();
      // The task listener only schedules updateTaskView, so the setup pane checked next is still
      // the one set before this call. The deferred rebuild later loads the newly chosen pane from
      // the editing data model.
      getComboTask().setValue(((ActionPortfolioModel)mod).getTask());

      if (taskSetupProperty().get()!=null)
      {
         // The setup pane receives the result of createEditableCopy, not mod itself.
         taskSetupProperty().get().setDataModel(mod.createEditableCopy());
      }
      super.dataModelChanged(mod);
   }


   @Override
   protected void fillContent(Pane pnlContent)
   {
      // The destination pane is left out here; updateTaskView adds it only for tasks that need it.
      pnlContent.getChildren().addAll(getNameAndDescription(), getPaneSource(), getPaneServer(), getPaneTaskHeader(), getPaneTaskSetup());
      // Lifting the maximum size lets the task setup area grow to whatever space the parent
      // offers.
      getPaneTaskSetup().setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
   }


   private PortfolioServerBridge getBridge()
   {
      if (mbridge==null)
      {
         mbridge  = new PortfolioServerBridge();
      }
      return mbridge;
   }


   private Button getButtonTaskInfo()
   {
      if (mbtnTaskInfo==null)
      {
         mbtnTaskInfo   = new RoundButton(16);
         mbtnTaskInfo.setGraphic(LFXUtil.createCircleIconPane(16, 12, "info"));
         // Each click builds a fresh info pane for the selected task and shows it in the shared
         // popover, anchored to this button. For NONE no case matches and the content node stays
         // null. updateTaskView keeps the button hidden for that task.
         mbtnTaskInfo.setOnAction(evt->
         {
            Node nodeTaskInfo = null;

            // A null combo value is treated as NONE so the switch never receives null.
            switch (getComboTask().getValue()==null?PortfolioTask.NONE:getComboTask().getValue())
            {
               case GET_ASSET_DERIVATIVE:
                  nodeTaskInfo   = getPaneTaskInfoGetAssetDerivative();
                  break;
               case GET_ASSET_ORIGINAL:
                  nodeTaskInfo   = getPaneTaskInfoGetAssetOriginal();
                  break;
               case GET_ASSETS:
                  nodeTaskInfo   = getPaneTaskInfoGetAssets();
                  break;
               case LIST_CATALOGS:
                  nodeTaskInfo   = getPaneTaskInfoListCatalogs();
                  break;
               case UPDATE_ASSETS:
                  nodeTaskInfo   = getPaneTaskInfoUpdateAssets();
                  break;
            }
            getPopTaskInfo().setContentNode(nodeTaskInfo);
            getPopTaskInfo().show(getButtonTaskInfo());
         });
      }
      return mbtnTaskInfo;
   }

   private PortfolioServerComboBox getComboServer()
   {
      if (mcmbServer==null)
      {
         mcmbServer  = new PortfolioServerComboBox();
         mcmbServer.valueProperty().addListener(getInvalidationListener());
      }
      return mcmbServer;
   }


   private PortfolioTaskComboBox getComboTask()
   {
      if (mcmbTask==null)
      {
         mcmbTask    = new PortfolioTaskComboBox();
         // The first listener reports the edit. The second rebuilds the task area on every value
         // change, including the change caused by clearing the selection.
         mcmbTask.valueProperty().addListener(getInvalidationListener());
         mcmbTask.valueProperty().addListener((observable, oldValue, newValue) ->
               updateTaskView());
      }
      return mcmbTask;
   }


   @Override
   protected String getDefaultNameFromUI()
   {
      return TextUtil.get("extensisPortfolio");
   }


   public Label getLabelTaskNoSetup()
   {
      if (mlblTaskNoSetup==null)
      {
         mlblTaskNoSetup   = new Label(TextUtil.get("portfolioTaskInfo-noSetupNeeded"));
         mlblTaskNoSetup.getStyleClass().add("empty-content-information-label");
         mlblTaskNoSetup.setWrapText(true);
      }
      return mlblTaskNoSetup;
   }

   public Label getLabelTaskNone()
   {
      if (mlblTaskNone==null)
      {
         mlblTaskNone   = new Label(TextUtil.get("portfolioTaskInfo-noneSelected"));
         mlblTaskNone.getStyleClass().add("empty-content-information-label");
      }
      return mlblTaskNone;
   }


   /**
    * Each change-time update of the derivative setup pane rebuilds the message from its current
    * file format extension. It then locks file-name changes in the destination pane with that
    * message, so picking another format shows the new extension.
    */
   private ChangeListener<? super Number> getListenerDerivativeChange()
   {
      if (mlistenerDerivativeChange==null)
      {
         mlistenerDerivativeChange  = new ChangeListener<Number>()
         {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
            {
               String   strFileNameChange = TextUtil.get("portfolioDerivativeFileName", getPaneTaskSetupGetAssetDerivative().getFileFormat().getFileExtension());
               getPaneDestination().setFileNameChangeAllowed(false, strFileNameChange);
            }
         };
      }
      return mlistenerDerivativeChange;
   }

   private HBox getPaneServer()
   {
      if (mpnlServer==null)
      {
         mpnlServer  = new HBox();
         mpnlServer.getChildren().add(getComboServer());
      }
      return mpnlServer;
   }


   private HBox getPaneTaskHeader()
   {
      if (mpnlTaskHeader==null)
      {
         mpnlTaskHeader    = new HBox();
         mpnlTaskHeader.setAlignment(Pos.CENTER_LEFT);
         mpnlTaskHeader.getStyleClass().add("task-header-container");
         mpnlTaskHeader.getChildren().addAll(getComboTask(), getButtonTaskInfo());
      }
      return mpnlTaskHeader;
   }


   /**
    * Info panes are created anew on every request and are not cached, unlike the setup panes.
    */
   private PortfolioTaskInfoGetAssetDerivative getPaneTaskInfoGetAssetDerivative()
   {
      return new PortfolioTaskInfoGetAssetDerivative(this);
   }


   private PortfolioTaskInfoGetAssetOriginal getPaneTaskInfoGetAssetOriginal()
   {
      return new PortfolioTaskInfoGetAssetOriginal(this);
   }


   private PortfolioTaskInfoGetAssets getPaneTaskInfoGetAssets()
   {
      return new PortfolioTaskInfoGetAssets(this);
   }


   private PortfolioTaskInfoListCatalogs getPaneTaskInfoListCatalogs()
   {
      return new PortfolioTaskInfoListCatalogs(this);
   }


   private PortfolioTaskInfoUpdateAssets getPaneTaskInfoUpdateAssets()
   {
      return new PortfolioTaskInfoUpdateAssets(this);
   }


   private ScrollPane getPaneTaskSetup()
   {
      if (mpnlTaskSetup==null)
      {
         mpnlTaskSetup = new ScrollPane();
         // Fitting both ways stretches the setup content to the viewport instead of keeping its
         // preferred size.
         mpnlTaskSetup.setFitToHeight(true);
         mpnlTaskSetup.setFitToWidth(true);
         mpnlTaskSetup.getStyleClass().add("task-setup-container");
      }
      return mpnlTaskSetup;
   }


   private PortfolioTaskSetupGetAssetDerivative getPaneTaskSetupGetAssetDerivative()
   {
      if (mpnlTaskSetupGetAssetDerivative==null)
      {
         mpnlTaskSetupGetAssetDerivative  = new PortfolioTaskSetupGetAssetDerivative();
      }
      return mpnlTaskSetupGetAssetDerivative;
   }


   private PortfolioTaskSetupGetAssetOriginal getPaneTaskSetupGetAssetOriginal()
   {
      if (mpnlTaskSetupGetAssetOriginal==null)
      {
         mpnlTaskSetupGetAssetOriginal = new PortfolioTaskSetupGetAssetOriginal();
      }
      return mpnlTaskSetupGetAssetOriginal;
   }


   private PortfolioTaskSetupGetAssets getPaneTaskSetupGetAssets()
   {
      if (mpnlTaskSetupGetAssets==null)
      {
         mpnlTaskSetupGetAssets  = new PortfolioTaskSetupGetAssets();
      }
      return mpnlTaskSetupGetAssets;
   }


   private PortfolioTaskSetupUpdateAssets getPaneTaskSetupUpdateAssets()
   {
      if (mpnlTaskSetupUpdateAssets==null)
      {
         mpnlTaskSetupUpdateAssets  = new PortfolioTaskSetupUpdateAssets();
      }
      return mpnlTaskSetupUpdateAssets;
   }


   private PortfolioTaskSetupUpdateFileName getPaneTaskSetupUpdateFileName()
   {
      if (mpnlTaskSetupUpdateFileName==null)
      {
         mpnlTaskSetupUpdateFileName  = new PortfolioTaskSetupUpdateFileName();
      }
      return mpnlTaskSetupUpdateFileName;
   }


   public PopOver getPopTaskInfo()
   {
      if (mpopTaskInfo==null)
      {
         mpopTaskInfo   = LFXUtil.createPopOver(true);

         // The title follows the task combo: empty when no task is selected, otherwise the task's
         // human-readable name.
         mpopTaskInfo.titleProperty()
               .bind(Bindings.createStringBinding(()->
                     getComboTask().getValue()==null?"":CorbitClientUtil.getHumanName(getComboTask().getValue()), getComboTask().valueProperty()));
      }
      return mpopTaskInfo;
   }


   @Override
   public List<String> getSupportedClassIDs()
   {
      return Arrays.asList("system.action.portfolio");
   }

   @Override
   public void setDataModel(AWorkflowActionModel dataOriginal, AWorkflowActionModel dataEditing)
   {
      super.setDataModel(dataOriginal, dataEditing);
   }

   private ObjectProperty<PortfolioTaskSetupPane> taskSetupProperty()
   {
      if (mpropTaskSetup==null)
      {
         mpropTaskSetup = new SimpleObjectProperty<PortfolioTaskSetupPane>(this, "task setup");
         // On each change the old pane stops reporting to the invalidation listener. The new pane
         // is shown, starts reporting and is loaded from the editing data model. Because
         // updateTaskView sets null before setting a pane, this listener also fires when the same
         // pane is chosen again, so it is reloaded every time.
         mpropTaskSetup.addListener((observable, oldV, newV) ->
         {
            if (oldV!=null)
            {
               oldV.latestChangeTimeProperty().removeListener(getInvalidationListener());
            }
            if (newV!=null)
            {
               getPaneTaskSetup().setContent(newV);
               newV.latestChangeTimeProperty().addListener(getInvalidationListener());
               newV.setDataModel((ActionPortfolioModel) getEditingDataModel());
            }
         });
      }
      return mpropTaskSetup;
   }


   private void updateTaskView()
   {
      // Runs on the FX application thread after the current event handling, which also covers
      // calls made from inside the combo box's value listener.
      Platform.runLater(()->
      {
         boolean fHasTaskInfo = false;
         boolean fHasDestination = false;
         String  strFileNameChange  = null;

         // Setting content and property to null first detaches the previous setup pane, so a
         // reselected pane is treated as new when it is set again below.
         getPaneTaskSetup().setContent(null);
         taskSetupProperty().set(null);

         // Removing before any add keeps at most one registration, since the derivative case below
         // adds the listener again each time it is chosen.
         getPaneTaskSetupGetAssetDerivative().latestChangeTimeProperty().removeListener(getListenerDerivativeChange());

         switch (getComboTask().getValue()==null?PortfolioTask.NONE: getComboTask().getValue())
         {
            case GET_ASSET_DERIVATIVE:
               taskSetupProperty().set(getPaneTaskSetupGetAssetDerivative());
               getPaneTaskSetupGetAssetDerivative().latestChangeTimeProperty().addListener(getListenerDerivativeChange());
               fHasTaskInfo      = true;
               fHasDestination   = true;
               // Built now so the destination pane shows the right message before the derivative
               // pane reports any change.
               strFileNameChange = TextUtil.get("portfolioDerivativeFileName", getPaneTaskSetupGetAssetDerivative().getFileFormat().getFileExtension());
               break;
            case GET_ASSET_ORIGINAL:
               taskSetupProperty().set(getPaneTaskSetupGetAssetOriginal());
               fHasTaskInfo      = true;
               fHasDestination   = true;
               strFileNameChange = TextUtil.get("portfolioOriginalFileName");
               break;
            case GET_ASSETS:
               taskSetupProperty().set(getPaneTaskSetupGetAssets());
               fHasTaskInfo      = true;
               break;
            case LIST_CATALOGS:
               // LIST_CATALOGS and NONE show only an information label and leave the property
               // null, so updateToDataModel writes no task setup for them.
               getPaneTaskSetup().setContent(getLabelTaskNoSetup());
               fHasTaskInfo      = true;
               break;
            case NONE:
               getPaneTaskSetup().setContent(getLabelTaskNone());
               break;
            case UPDATE_ASSETS:
               taskSetupProperty().set(getPaneTaskSetupUpdateAssets());
               fHasTaskInfo      = true;
               break;
            default:
               break;
         }
         // Only the two get-asset cases set fHasDestination; every other task drops the
         // destination pane.
         if (fHasDestination)
         {
            // The pane is added only while the field is null, and the field is nulled after
            // removal below. This keeps the pane in the content at most once across task switches.
            if (mpnlDestination==null)
            {
               getPaneContent().getChildren().add(getPaneDestination());
            }
            // A non-blank message locks the file name and shows the reason; otherwise the name is
            // unlocked with an empty message. Both destination cases above set a message.
            if (strFileNameChange!=null && !strFileNameChange.isBlank())
            {
               getPaneDestination().setFileNameChangeAllowed(false, strFileNameChange);
            }
            else
            {
               getPaneDestination().setFileNameChangeAllowed(true, "");
            }
         }
         else if (mpnlDestination!=null)
         {
            getPaneContent().getChildren().remove(mpnlDestination);
            mpnlDestination   = null;
         }
         // The info button is visible only for tasks flagged above, so NONE leaves it hidden. Any
         // open popover is closed because its content belongs to the previous task.
         getButtonTaskInfo().setVisible(fHasTaskInfo);
         getPopTaskInfo().hide();
      });
   }


   /**
    * Server and task are written first; a missing server is stored as an empty VCID rather than
    * null.
    */
   @Override
   protected void updateToDataModel(AWorkflowActionModel mod)
   {
      ((ActionPortfolioModel)mod).setPortfolioServerVCID(getComboServer().getValue()==null?"":getComboServer().getValue().getVCID());
      ((ActionPortfolioModel)mod).setTask(getComboTask().getValue());
      // Tasks without a setup pane contribute only the task value before the base class update
      // runs.
      if (taskSetupProperty().get()!=null)
      {
         taskSetupProperty().get().updateToDataModel((ActionPortfolioModel)mod);
      }
      super.updateToDataModel(mod);
   }
}
