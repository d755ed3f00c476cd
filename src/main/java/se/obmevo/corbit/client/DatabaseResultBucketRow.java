/*
 * Edits one result bucket, a result-column key and a value, in two text fields. Each field feeds
 * getInvalidationListener and writes its text into the current BucketModel. Setting a model goes
 * the other way: it loads the model's key and value into the fields, which then write them back
 * into that model.
 */
package se.obmevo.corbit.client;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.controlsfx.control.textfield.CustomTextField;

import se.obmevo.corbit.common.BucketModel;
import se.obmevo.fx.AChangePane;
import se.obmevo.fx.IRowItem;
import se.obmevo.util.TextUtil;

public class DatabaseResultBucketRow extends AChangePane implements IRowItem
{

   private ObjectProperty<BucketModel>     mpropModel;

   private IntegerProperty                 mpropIndex;
   /**
    * Holds the bucket key, entered as a result column name.
    */
   private CustomTextField                 mtfResultColumn;
   private BucketRowValueTextField         mtfValue;
   private ObjectProperty<Node>            mpropDisplay;

   /**
    * getInputValue returns the same lazily created field both times, so Hgrow applies to the field
    * that was added and lets it take the row's spare width.
    */
   public DatabaseResultBucketRow()
   {
      final HBox h = new HBox();
      h.setSpacing(8);
      h.getChildren().addAll(getInputKey(), getInputValue());
      HBox.setHgrow(getInputValue(), Priority.ALWAYS);

      getChildren().add(h);
   }

   public DatabaseResultBucketRow(BucketModel mod)
   {
      this();
      bucketModelProperty().set(mod);
   }

   /**
    * The fresh initial model is passed to the constructor and so fires no change. Later models
    * fill both fields, and a null model blanks both.
    */
   private ObjectProperty<BucketModel> bucketModelProperty()
   {
      if (mpropModel == null)
      {
         mpropModel = new SimpleObjectProperty<>(this, "bucket model", new BucketModel());
         mpropModel.addListener((observable, oldValue, newValue) ->
         {
            final BucketModel model = newValue;
            setKey(model == null ? "" : model.getKey());
            setValue(model == null ? "" : model.getValue());
         });
      }

      return mpropModel;
   }

   /**
    * Blanking the fields also blanks the key and value of the current model, since both fields
    * write through to it.
    */
   protected void clearImpl()
   {
      getInputKey().setText("");
      getInputValue().setText("");
   }

   public ObjectProperty<Node> displayProperty()
   {
      if (mpropDisplay == null)
      {
         mpropDisplay = new SimpleObjectProperty<>(this, "display", this);
      }

      return mpropDisplay;
   }

   public BucketModel getBucketModel()
   {
      return bucketModelProperty().get();
   }

   /**
    * Reads the field rather than the model, so it returns the text shown even when no model is
    * set.
    */
   public String getKey()
   {
      return getInputKey().getText();
   }

   @Override
   public int getIndex()
   {
      return indexProperty().get();
   }

   public CustomTextField getInputKey()
   {
      if (mtfResultColumn == null)
      {
         mtfResultColumn = new CustomTextField();
         mtfResultColumn.setPrefColumnCount(12);
         mtfResultColumn.setPromptText(TextUtil.get("resultColumn"));

         mtfResultColumn.textProperty().addListener(getInvalidationListener());
         mtfResultColumn.textProperty().addListener((observable, oldValue, newValue) ->
         {
            if (getBucketModel() != null)
            {
               getBucketModel().setKey(newValue);
            }
         });
      }

      return mtfResultColumn;
   }

   public BucketRowValueTextField getInputValue()
   {
      if (mtfValue == null)
      {
         mtfValue = new BucketRowValueTextField(CorbitClientUtil.getMacroListFull());
         mtfValue.setPromptText(TextUtil.get("value"));

         mtfValue.textProperty().addListener(getInvalidationListener());

         // Together with the Hgrow set in the constructor, this lets the value field grow past its
         // preferred width.
         mtfValue.setMaxWidth(Double.MAX_VALUE);

         mtfValue.textProperty().addListener((observable, oldValue, newValue) ->
         {
            if (getBucketModel() != null)
            {
               getBucketModel().setValue(newValue);
            }
         });
      }

      return mtfValue;
   }

   public String getValue()
   {
      return getInputValue().getText();
   }

   public StringProperty keyProperty()
   {
      return getInputKey().textProperty();
   }

   @Override
   public IntegerProperty indexProperty()
   {
      if (mpropIndex == null)
      {
         mpropIndex = new SimpleIntegerProperty(this, "index");
      }

      return mpropIndex;
   }

   /**
    * Unbinds in case the field text was bound elsewhere, because a bound property cannot be set.
    * It then sets only a null key or one that differs from the shown text.
    */
   public void setKey(String key)
   {
      keyProperty().unbind();

      if ((key == null) || !key.equals(keyProperty().get()))
      {
         keyProperty().set(key);
      }
   }

   public void setIndex(int iIndex)
   {
      indexProperty().set(iIndex);
   }

   public void setValue(String value)
   {
      valueProperty().unbind();
      valueProperty().set(value);
   }

   /**
    * Example: key "id" and value "42" give "id=42".
    */
   @Override
   public String toString()
   {
      return getKey() + "=" + getValue();
   }

   public StringProperty valueProperty()
   {
      return getInputValue().textProperty();
   }

}
