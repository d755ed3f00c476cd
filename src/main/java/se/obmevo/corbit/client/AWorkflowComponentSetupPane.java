/*
 * Base setup pane for a workflow component: it builds its content once through the subclass's
 * fillContent, binds the window title to the name field, copies name and description between model
 * and fields, and saves through CorbitClientUtil. It also lets the name field follow a default
 * name that the subclass derives from the UI, for as long as the user has not typed a name of
 * their own. After a model is loaded and after each fireChange, updateName is queued on the FX
 * thread and compares the current name with the previous default kept in mstrOldDefaultName.
 */
package se.obmevo.corbit.client;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.fx.util.FXFileUtil;
import se.obmevo.util.TextUtil;

public abstract class AWorkflowComponentSetupPane<T extends IWComponentModel> extends ACorbitTransferableSetupPane<T>
{
   private Pane mpnlTypeSetup;
   private String mstrOldDefaultName;
   private TitledPane mpnlFilter;
   private Node mpnlAdvancedContent;

   public AWorkflowComponentSetupPane()
   {
      setPrefHeight(700);
      // initUI calls getPaneContent, which calls the abstract fillContent from this constructor,
      // before subclass fields are initialised.
      initUI();
      
      windowTitleProperty().bind(getNameAndDescription().nameProperty());
   }

   
   public void clearImpl()
   {
      getNameAndDescription().clear();
   }

   protected Pane createAdvancedContent()
   {
      VBox pnl = new VBox();
      pnl.setMaxWidth(Double.MAX_VALUE);
      pnl.setMaxHeight(Double.MAX_VALUE);
      return pnl;
   }
   
   protected Pane createContentPane()
   {
      VBox pnl = new VBox();
      pnl.setFillWidth(true);
      pnl.setMaxWidth(Double.MAX_VALUE);
      pnl.setMaxHeight(Double.MAX_VALUE);

      return pnl;
   }

   public abstract T createModel();
   
   @Override
   protected void dataModelChanged(T model)
   {
      super.dataModelChanged(model);
      getNameAndDescription().setName(model.getName());
      getNameAndDescription().setDescription(model.getDescription());
      // The UI default is recorded before the first updateName, so a loaded name is kept unless it
      // is empty or equal to that default.
      Platform.runLater(() -> {
         mstrOldDefaultName = getDefaultNameFromUI();
         updateName(getCurrentName());
      });
   }
   
   protected abstract void fillContent(Pane pnl);
   
   @Override
   public void fireChange() {
      super.fireChange();
      
      // Queued so the name is compared after the change has been applied to the UI.
      Platform.runLater(() -> updateName(getCurrentName()));
   }
   
   public String getCurrentName() {
      return getNameAndDescription().getName();
   }
   
   protected abstract String getDefaultNameFromUI();
   
   protected TitledPane getPaneAdvancedContainer() {
      if(mpnlFilter == null)
      {
         // Created lazily, around the advanced content and under the localized "advanced" title;
         // the Hgrow setting only takes effect if the pane is placed in a GridPane.
         mpnlFilter = CorbitClientUtil.createTitledPane();
         mpnlFilter.setContent(getPaneAdvancedContent());
         mpnlFilter.setMaxWidth(Double.MAX_VALUE);
         GridPane.setHgrow(mpnlFilter, Priority.ALWAYS);
         mpnlFilter.setText(TextUtil.get("advanced"));
      }
      return mpnlFilter;
   }
   
   protected Node getPaneAdvancedContent() 
   {
      if(mpnlAdvancedContent == null)
      {
         mpnlAdvancedContent = createAdvancedContent();
      }
      return mpnlAdvancedContent;
   }
   
   public Pane getPaneContent() {
      if(mpnlTypeSetup == null)
      {
         mpnlTypeSetup = createContentPane();
         mpnlTypeSetup.setMaxWidth(Double.MAX_VALUE);
         mpnlTypeSetup.setMaxHeight(Double.MAX_VALUE);
         
         mpnlTypeSetup.getStyleClass().add("item-setup-root-view");

         // Filled only once, when the pane is first created.
         fillContent(mpnlTypeSetup);
      }
      return mpnlTypeSetup;
   }

   public abstract List<String> getSupportedClassIDs();

   protected void handleBrowseFolder(final TextField tf, String strTitle)
   {
      // The folder chooser is owned by this pane's window, so the pane must already be in a scene.
      FXFileUtil.browseForFolder(getScene().getWindow(), strTitle, tf);
   }
   
   protected void initUI()
   {
      getChildren().add(getPaneContent());
   }
   
   @Override
   public void saveToBackend(T mod) {
      CorbitClientUtil.saveWorkflowComponentToBackend(mod);
   }
   
   /**
    * Example: the old default is "Copy C:", the name is still "Copy C:", and the UI now yields
    * "Copy D:", so the name becomes "Copy D:". If the user typed "Mine" instead, the else branch
    * compares it with strDefault; callers pass the current name, so nothing changes.
    */
   protected final void updateName(String strDefault) 
   {
      String strName = getCurrentName();
      String strCompare = getDefaultNameFromUI();
            
      // Follow the UI's default name only while the user has not typed a name of their own
      final String strDefaultName = 
         mstrOldDefaultName == null ? 
            null : 
               (strCompare != null && (strName == null || strName.isEmpty() || mstrOldDefaultName.equals(strName)) ?
                  strCompare :
                     null);
            
      if(strDefaultName != null) 
      {
         if(!strName.equals(strDefaultName))
         {
            final String str = strDefaultName;
            getNameAndDescription().setName(str);
         }
      } else {
         if(!strName.equals(strDefault))
         {
            final String str = strDefault;
            getNameAndDescription().setName(str == null ? "" : str);
         }
      }
      // The current UI default is always stored, so the next call can tell whether the name still
      // matches it.
      mstrOldDefaultName = strCompare;
   }

   @Override
   protected void updateToDataModel(T model)
   {
      // Copies the field values into the model.
      model.setName(getNameAndDescription().getName());
      model.setDescription(getNameAndDescription().getDescription());
   }
}
