/*
 * Horizontal renderer row showing an icon pane and a title label, with an optional notification
 * pane placed between them. The displayed model lives in a lazily created property whose listener
 * restyles the icon from the model's category and class ID and sets the label to the model name,
 * or resets the icon and clears the label when the model is null.
 */
package se.obmevo.corbit.client;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;

import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.WorkflowComponentCategoryType;
import se.obmevo.fx.LFXUtil;

public abstract class AWorkflowComponentRenderer<T extends IWComponentModel> extends HBox implements IStationComponentRenderer<T>
{
   private StackPane mpnlType;
   private Label mlblTitle;
   private ObjectProperty<T> mpropSource;
   
   public AWorkflowComponentRenderer() {
      this(null);
   }
   
   public AWorkflowComponentRenderer(Pane pnlNotification)
   {
      setAlignment(Pos.CENTER_LEFT);
      
      getStyleClass().add("cell-renderer");
      // getCategoryType is called from this constructor, so subclass overrides run before subclass
      // fields are initialised and must not depend on them.
      getStyleClass().add(getCategoryType().getCategory().toLowerCase() + "-renderer");
      
      getChildren().add(getPaneGraphic());
      if (pnlNotification != null) 
      {
         getChildren().add(pnlNotification);
      }
      getChildren().add(getLabelTitle());
      HBox.setHgrow(getLabelTitle(), Priority.ALWAYS);
   }
   
   protected abstract WorkflowComponentCategoryType getCategoryType();
   
   public Label getLabelTitle()
   {
      if(mlblTitle == null)
      {
         mlblTitle = new Label();
         mlblTitle.setAlignment(Pos.CENTER_LEFT);
         mlblTitle.getStyleClass().add("title");
      }
      return mlblTitle;
   }
   
   private StackPane getPaneGraphic() {
      if(mpnlType == null)
      {
         // Created once as a 16 by 16 icon pane; later models only reset its style classes.
         mpnlType = LFXUtil.createIconPane(16, 16, "empty");
         mpnlType.getStyleClass().add("component-icon");
      }
      return mpnlType;
   }
   
   @Override
   public T getStationComponentModel()
   {
      return sourceProperty().get();
   }

   public void setLeft(Node node) 
   {
         // Inserts at position 0, ahead of the icon; every call adds one more node.
         getChildren().add(0, node);
   }
   
   @Override
   public void setStationComponentModel(T item) 
   {
      // Clearing first makes the listener fire even when the same item is set again, because
      // setting an equal value reports no change; this forces the icon and title to refresh.
      sourceProperty().set(null);
      sourceProperty().set(item);
   }
   
   
   private ObjectProperty<T> sourceProperty()
   {
      if(mpropSource == null)
      {
         mpropSource = new SimpleObjectProperty(this, "source");
         mpropSource.addListener(new ChangeListener<T>() {

            @Override
            public void changed(ObservableValue<? extends T> observable, 
                  T oldValue, T newValue) {
               if(newValue != null)
               {
                  // A class ID such as "My.Filter X" becomes the style class "my-filter-x",
                  // alongside the lowercased category.
                  LFXUtil.resetIconPane(getPaneGraphic(), "station-component-graphic", newValue.getCategory().getCategory().toLowerCase(), 
                     newValue.getClassID().toLowerCase().replaceAll("[. ]", "-"));
               } else {
                  LFXUtil.resetIconPane(getPaneGraphic(), "station-component-graphic");
               }
               getLabelTitle().setText(getStationComponentModel() == null ? "" : ((IWComponentModel)getStationComponentModel()).getName());
            }});
      }
      return mpropSource;
   }
}
