/*
 * List view of workflow components with name filtering, sorting by name and type, and a setup-pane
 * factory that asks the component manager for each model's pane. Cells come from the subclass's
 * renderer; a double click or the cell's edit action starts editing the cell's item. Before
 * editing, models that are WorkflowMapHolder instances have their workflow map checked and fixed.
 * Editing runs in its own scene, and the stage title is bound to the category, the type name and
 * the setup pane's window title. New models are created by the component manager from a type ID.
 */
package se.obmevo.corbit.client;

import java.lang.reflect.InvocationTargetException;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.util.Callback;

import se.obmevo.corbit.common.AWComponentModel;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.WorkflowComponentCategoryType;
import se.obmevo.corbit.common.WorkflowMapHolder;
import se.obmevo.core.IVersionModel;
import se.obmevo.fx.ASetupPane;
import se.obmevo.fx.OkCancelListener;
import se.obmevo.util.TextUtil;

public abstract class AWorkflowComponentListPane<E extends AWComponentModel> extends ACorbitSetupListView<AWComponentModel> implements CorbitTransferNavigatorContent
{
   public AWorkflowComponentListPane(ObservableList<? extends AWComponentModel> lstData, String strTitle) 
   {
      super(lstData, true);

      // Queued with runLater instead of being set directly, so the flag is changed only after the
      // current work on the FX thread, including this constructor, has completed.
      Platform.runLater(() -> hasControlNodeProperty().set(false));
      
      getStyleClass().addAll("plugin-list");
      setSetupPaneFactory(new Callback<AWComponentModel, ASetupPane<?>>() {
         @Override
         public ASetupPane<AWComponentModel> call(AWComponentModel mod) {
            return createSetupPane(mod);
         }
      });

      initSorting(); // Init sorting
      
      textSetupTitleProperty().set(strTitle);
      
      setFilterVisible(true, false, true);
   }
   
   protected final Callback<ListView<AWComponentModel>, ListCell<AWComponentModel>> createCellFactory() 
   {
      return new Callback<ListView<AWComponentModel>, ListCell<AWComponentModel>>() {
         @Override
         public ListCell<AWComponentModel> call(ListView<AWComponentModel> view) 
         {
            // Each call builds a fresh renderer cell and wires both edit triggers to the item the
            // cell holds at the moment of the trigger.
            final AWorkflowComponentListCell<?> renderer = createRenderer();
            
            renderer.setOnEditAction( e -> {
               startEdit(renderer.getItem(), null);
            });
            
            renderer.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
               @Override
               public void handle(MouseEvent event) {
                  // Only double clicks start editing; single clicks and popup-trigger clicks are
                  // ignored.
                  if (event.getClickCount() == 2 && !event.isPopupTrigger())
                  {
                     startEdit(renderer.getItem(), null);
                  }
               }
            });

            // The cell's item type is known only as a wildcard, so the cast goes through
            // ListCell<?>; the renderer is expected to hold AWComponentModel items.
            return (ListCell<AWComponentModel>) (ListCell<?>) renderer;
         }
      }; 
   }   
   
   @Override
   @SuppressWarnings("unchecked")
   public AWComponentModel createDefaultModel(final String strTypeID) {
      try {
         return CorbitClientUtil.getWComponentManager().createWComponent(strTypeID);
      } catch (InstantiationException | IllegalAccessException
            | IllegalArgumentException | InvocationTargetException
            | NoSuchMethodException | SecurityException e) {
         e.printStackTrace();
      }
      return null;
   }
   
   @Override
   protected final AWComponentModel createNewModel(final String strTypeID) {
      return createDefaultModel(strTypeID);
   }
   
   /**
    * Returns null when the filter text is null or empty; otherwise it matches names
    * case-insensitively by substring, e.g. filter "COP" matches "File copy". The text is captured
    * when the predicate is built, so a new predicate is needed after the filter changes.
    */
   protected Predicate<AWComponentModel> createPredicate()
   {
      final String strText = getTextFieldFilter().getText();
      return strText != null && !strText.isEmpty() ? 
         new Predicate<AWComponentModel>()
         {
            @Override
            public boolean test(AWComponentModel t) 
            {
               final String strLowerCaseFilter = strText.toLowerCase();
               if (t.getName().toLowerCase().contains(strLowerCaseFilter)) 
               {
                  return true;
               }
               
               return false;
            }
         } : 
         null;
   }

   protected abstract AWorkflowComponentListCell<?> createRenderer();
   
   protected Scene createSceneForEdit(final String strStageUID, final ASetupPane<?> pnlSetup, final OkCancelListener listenerOC)
   {
      return CorbitClientUtil.createEditScene(strStageUID, (ASetupPane<? extends IVersionModel>) pnlSetup, listenerOC);
   }
   
   protected final ASetupPane<AWComponentModel> createSetupPane(final AWComponentModel mod)
   {
      // The manager's pane is assumed to edit AWComponentModel values; the double cast only
      // adjusts the generic type.
      return (ASetupPane<AWComponentModel>) (ASetupPane<?>) CorbitClientUtil.getWComponentManager().getSetupPaneForModel(mod);
   }

   @Override
   protected void editWillStart(AWComponentModel mod) {
      super.editWillStart(mod);
      if(mod instanceof WorkflowMapHolder)
      {
         // Only models implementing WorkflowMapHolder get their workflow map checked and repaired,
         // and this happens before the edit begins.
         CorbitClientUtil.workflowMapCheckAndFix((WorkflowMapHolder) mod);
      }
   }

   private String getCategoryName(WorkflowComponentCategoryType category)
   {
      // The three known categories map to localized labels; UNDEFINED shows "?" and any other
      // value shows "??".
      switch(category)
      {
      case ACTION:
         return TextUtil.get("action");
      case FILTER:
         return TextUtil.get("filter");
      case SOURCE:
         return TextUtil.get("source");
      case UNDEFINED:
         return "?";
      default:
         return "??";
      }
   }
   
   public Node getControllerNode()
   {
      return getPaneControl();
   }
   
   protected final String getTypeName(AWComponentModel mod)
   {
      // Searches the registered component classes in order, and the first one whose supported IDs
      // contain the model's class ID supplies the name; an empty string means no class matched.
      for(IWComponentModel cls : CorbitClientUtil.getWComponentManager().getClasses())
      {
         if(cls.getSupportedClassIDs().contains(mod.getClassID()))
         {
            return cls.getClientTypeName();
         }
      }
      return "";
   }
   
   protected void initSorting()
   {
      getComboSorting().addSortingColumn(TextUtil.get("name"), "stationComponent.name");        
      getComboSorting().addSortingColumn(TextUtil.get("type"), "stationComponent.type");        
   }
   
   protected boolean isEditingInOwnScene()
   {
      return true;
   }

   protected void stageCreated(Stage stage, ASetupPane<?> pnlSetup)
   {
      stage.titleProperty().unbind();
      // The binding depends only on the window title property, so it recomputes when the title
      // changes but not when the edited model alone changes; with a model it reads e.g. "Action -
      // Copy - My step", and without one " -  - My step".
      stage.titleProperty().bind(Bindings.createStringBinding(() -> 
         (pnlSetup.getEditingDataModel() == null ? "" : getCategoryName(((AWComponentModel)pnlSetup.getEditingDataModel()).getCategory())) + 
         " - " + 
         (pnlSetup.getEditingDataModel() == null ? "" : getTypeName((AWComponentModel) pnlSetup.getEditingDataModel())) +
         " - " + 
         pnlSetup.windowTitleProperty().get()

         , pnlSetup.windowTitleProperty()));
   }
}
