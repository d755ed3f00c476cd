/*
 * Edits one stored-procedure parameter in a row of combo boxes and text fields. Every control is
 * built lazily and gets two listeners: the one from getInvalidationListener, and one that copies
 * the new value into whatever model the row currently holds. Loading a model goes the other way:
 * it pushes the model's fields into the controls, which then write the same values back. The
 * parameter type and value type decide which of the date-format, input and output fields sit in
 * the grid. Those fields are re-added at row indices fixed when the grid is built.
 */
package se.obmevo.corbit.client;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.controlsfx.control.textfield.CustomTextField;

import se.obmevo.corbit.common.DatabaseParameterPlacementType;
import se.obmevo.corbit.common.DatabaseParameterType;
import se.obmevo.corbit.common.DatabaseParameterValueType;
import se.obmevo.corbit.common.DatabaseProcedureParameterModel;
import se.obmevo.fx.AChangePane;
import se.obmevo.fx.IRowItem;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.TextUtil;

public class DatabaseProcedureParameterRow extends AChangePane implements IRowItem
{

   /**
    * Model that the controls write into. It is created lazily with a fresh model and can become
    * null through setModel, which is why every control listener checks for null.
    */
   private ObjectProperty<DatabaseProcedureParameterModel> mpropModel;
   private IntegerProperty                                 mpropIndex;
   private ObjectProperty<Node>                            mpropDisplay;

   // Grid rows of the optional fields, assigned when the type container is built
   private int                                             ROW_INDEX_DATE_FORMAT = 0;
   private int                                             ROW_INDEX_INPUT       = 0;
   private int                                             ROW_INDEX_OUTPUT      = 0;

   private DatabaseParameterTypeComboBox                   mcmbType;

   private GridPane                                        mpnlTypeContainer;

   private DatabaseParameterValueTypeComboBox              mcmbValue;

   private DatabaseParameterPlacementComboBox              mcmbPlacement;

   private CustomTextField                                 mtfPlacement;

   private CustomTextField                                 mtfDateFormat;

   private MacroTextField                                  mtfInputValue;

   private CustomTextField                                 mtfOutputValue;

   /**
    * Building the grid here assigns the ROW_INDEX values, so the combo listeners can later re-add
    * fields at the right rows. All optional fields start in the grid and are removed only once a
    * combo value changes.
    */
   public DatabaseProcedureParameterRow()
   {
      final HBox h = new HBox();
      h.setSpacing(8);
      h.getStyleClass().addAll("database-parameter-row", "procedure");

      h.getChildren().addAll(getComboType(), getPaneTypeContainer());

      getChildren().add(h);
   }

   /**
    * Setting the property fires the listener in modelProperty, which fills the controls from the
    * given model unless it is null.
    */
   public DatabaseProcedureParameterRow(DatabaseProcedureParameterModel mod)
   {
      this();
      modelProperty().set(mod);
   }

   /**
    * Resets the controls to INPUT, VARCHAR, INDEX and empty texts. Because each control writes
    * through to the model, this also resets the current model's fields, not only the view.
    */
   protected void clearImpl()
   {
      getComboType().setValue(DatabaseParameterType.INPUT);

      getComboValue().setValue(DatabaseParameterValueType.VARCHAR);
      getComboPlacement().setValue(DatabaseParameterPlacementType.INDEX);

      getTextFieldPlacement().clear();
      getTextFieldDateFormat().clear();
      getTextFieldInputValue().clear();
      getTextFieldOutputValue().clear();
   }

   public ObjectProperty<Node> displayProperty()
   {
      if (mpropDisplay == null)
      {
         mpropDisplay = new SimpleObjectProperty<>(this, "display", this);
      }

      return mpropDisplay;
   }

   /**
    * Placement combo; its second listener stores the chosen placement type in the current model,
    * if there is one.
    */
   private DatabaseParameterPlacementComboBox getComboPlacement()
   {
      if (mcmbPlacement == null)
      {
         mcmbPlacement = new DatabaseParameterPlacementComboBox();

         mcmbPlacement.valueProperty().addListener(getInvalidationListener());
         mcmbPlacement.valueProperty().addListener((observable, oldValue, newValue) ->
         {
            if (getModel() != null)
            {
               getModel().setPlacementType(newValue);
            }
         });
      }

      return mcmbPlacement;
   }

   /**
    * Type combo. A change is stored in the model at once. Showing or hiding the output and input
    * fields is posted with Platform.runLater, so it runs later on the JavaFX application thread
    * and reads the value combo as it is at that time.
    */
   private DatabaseParameterTypeComboBox getComboType()
   {
      if (mcmbType == null)
      {
         mcmbType = new DatabaseParameterTypeComboBox();

         mcmbType.valueProperty().addListener(getInvalidationListener());
         mcmbType.valueProperty().addListener((observable, oldValue, newValue) ->
         {
            final DatabaseParameterType type = newValue;

            if (getModel() != null)
            {
               getModel().setParameterType(type);
            }

            // The output field is shown only for types whose hasOutput is true, and it goes back
            // at ROW_INDEX_OUTPUT across all three columns. A null type hides it.
            Platform.runLater(() ->
            {
               if (type != null && type.hasOutput())
               {
                  // JavaFX rejects adding a node that is already a child of the grid, so the
                  // parent check guards the add.
                  if (getTextFieldOutputValue().getParent() == null)
                  {
                     getPaneTypeContainer().add(getTextFieldOutputValue(), 0, ROW_INDEX_OUTPUT, 3, 1);
                  }
               }
               else
               {
                  getPaneTypeContainer().getChildren().remove(getTextFieldOutputValue());
               }
            });

            // Example: an input-taking type with value type VARCHAR shows the input field, and the
            // same type with value type NULL removes it.
            Platform.runLater(() ->
            {
               // The value-type listener also adds and removes the input field. Both check the
               // parameter type and the value type, so the order of the changes does not matter.
               if (type != null && type.hasInput()
                     && !DatabaseParameterValueType.NULL.equals(getComboValue().getValue()))
               {
                  if (getTextFieldInputValue().getParent() == null)
                  {
                     getPaneTypeContainer().add(getTextFieldInputValue(), 0, ROW_INDEX_INPUT, 3, 1);
                  }
               }
               else
               {
                  getPaneTypeContainer().getChildren().remove(getTextFieldInputValue());
               }
            });
         });
      }

      return mcmbType;
   }

   /**
    * Value combo; unlike the type combo, its listener changes the grid immediately. It stores the
    * value type in the model, shows the date-format field only for DATE, and hides or restores the
    * input field.
    */
   private DatabaseParameterValueTypeComboBox getComboValue()
   {
      if (mcmbValue == null)
      {
         mcmbValue = new DatabaseParameterValueTypeComboBox();

         mcmbValue.valueProperty().addListener(getInvalidationListener());
         mcmbValue.valueProperty().addListener((observable, oldValue, newValue) ->
         {
            if (getModel() != null)
            {
               getModel().setValueType(newValue);
            }

            // Example: choosing DATE adds the date-format field at ROW_INDEX_DATE_FORMAT across
            // two columns. Switching to VARCHAR removes it, but its text and the model's date
            // format stay as they were.
            if (DatabaseParameterValueType.DATE.equals(newValue))
            {
               if (getTextFieldDateFormat().getParent() == null)
               {
                  getPaneTypeContainer().add(getTextFieldDateFormat(), 0, ROW_INDEX_DATE_FORMAT, 2, 1);
               }
            }
            else
            {
               getPaneTypeContainer().getChildren().remove(getTextFieldDateFormat());
            }

            // A NULL value type hides the input field; any other value type shows it again when
            // the parameter type takes input.
            if (DatabaseParameterValueType.NULL.equals(newValue))
            {
               getPaneTypeContainer().getChildren().remove(getTextFieldInputValue());
            }
            else if (getComboType().getValue() != null && getComboType().getValue().hasInput())
            {
               if (getTextFieldInputValue().getParent() == null)
               {
                  getPaneTypeContainer().add(getTextFieldInputValue(), 0, ROW_INDEX_INPUT, 3, 1);
               }
            }
         });
      }

      return mcmbValue;
   }

   @Override
   public int getIndex()
   {
      return indexProperty().get();
   }

   public DatabaseProcedureParameterModel getModel()
   {
      return modelProperty().get();
   }

   /**
    * Lays out the grid once. Row 0 holds the value combo, the placement combo with an 8-pixel left
    * margin, and the placement text. iRow then advances, so the date format lands in row 1, the
    * input in row 2 and the output in row 3. These rows are stored in the ROW_INDEX fields, so a
    * removed field returns to its own row and the vertical order stays fixed.
    */
   private GridPane getPaneTypeContainer()
   {
      if (mpnlTypeContainer == null)
      {
         mpnlTypeContainer = new GridPane();
         mpnlTypeContainer.setHgap(8);
         mpnlTypeContainer.setVgap(8);

         mpnlTypeContainer.getStyleClass().add("type-container");

         HBox.setHgrow(mpnlTypeContainer, Priority.ALWAYS);

         int iRow = 0;
         mpnlTypeContainer.add(getComboValue(), 0, iRow, 1, 1);
         mpnlTypeContainer.add(getComboPlacement(), 1, iRow, 1, 1);
         GridPane.setMargin(getComboPlacement(), new Insets(0, 0, 0, 8));
         mpnlTypeContainer.add(getTextFieldPlacement(), 2, iRow++, 1, 1);

         ROW_INDEX_DATE_FORMAT = iRow;
         mpnlTypeContainer.add(getTextFieldDateFormat(), 0, iRow++, 2, 1);

         ROW_INDEX_INPUT = iRow;
         mpnlTypeContainer.add(getTextFieldInputValue(), 0, iRow++, 3, 1);

         ROW_INDEX_OUTPUT = iRow;
         mpnlTypeContainer.add(getTextFieldOutputValue(), 0, iRow++, 3, 1);
      }

      return mpnlTypeContainer;
   }

   /**
    * Date-format text with a left label taken from TextUtil for key "dateFormat"; edits go to the
    * model's date format.
    */
   private CustomTextField getTextFieldDateFormat()
   {
      if (mtfDateFormat == null)
      {
         mtfDateFormat = new CustomTextField();

         final Label lblDateFormat = new Label(TextUtil.get("dateFormat"));
         lblDateFormat.getStyleClass().add("label-unit");

         mtfDateFormat.setLeft(lblDateFormat);

         mtfDateFormat.textProperty().addListener(getInvalidationListener());
         mtfDateFormat.textProperty().addListener((observable, oldValue, newValue) ->
         {
            if (getModel() != null)
            {
               getModel().setDateFormat(newValue);
            }
         });
      }

      return mtfDateFormat;
   }

   /**
    * The input value field offers the macros from CorbitClientUtil.getMacroListFull. With fill
    * width and Hgrow set, it takes the width left in the grid.
    */
   private MacroTextField getTextFieldInputValue()
   {
      if (mtfInputValue == null)
      {
         mtfInputValue = new MacroTextField(CorbitClientUtil.getMacroListFull());

         GridPane.setFillWidth(mtfInputValue, true);
         GridPane.setHgrow(mtfInputValue, Priority.ALWAYS);

         mtfInputValue.setPromptText(TextUtil.get("prompt-databaseParameterInputValue"));

         mtfInputValue.textProperty().addListener(getInvalidationListener());
         mtfInputValue.textProperty().addListener((observable, oldValue, newValue) ->
         {
            if (getModel() != null)
            {
               getModel().setInputValue(newValue);
            }
         });
      }

      return mtfInputValue;
   }

   /**
    * The output value is labelled with the text for key "bucketKey" and is stored as the model's
    * output value.
    */
   private CustomTextField getTextFieldOutputValue()
   {
      if (mtfOutputValue == null)
      {
         mtfOutputValue = new CustomTextField();
         final Label lblOutputValue = new Label(TextUtil.get("bucketKey"));
         lblOutputValue.getStyleClass().add("label-unit");
         mtfOutputValue.setLeft(lblOutputValue);

         GridPane.setFillWidth(mtfOutputValue, true);
         GridPane.setHgrow(mtfOutputValue, Priority.ALWAYS);

         mtfOutputValue.setPromptText(TextUtil.get("prompt-databaseParameterOutputValue"));

         mtfOutputValue.textProperty().addListener(getInvalidationListener());
         mtfOutputValue.textProperty().addListener((observable, oldValue, newValue) ->
         {
            if (getModel() != null)
            {
               getModel().setOutputValue(newValue);
            }
         });
      }

      return mtfOutputValue;
   }

   /**
    * The placement value text sits beside the placement combo and is stored as the model's
    * placement value.
    */
   private CustomTextField getTextFieldPlacement()
   {
      if (mtfPlacement == null)
      {
         mtfPlacement = new CustomTextField();
         mtfPlacement.setPromptText(TextUtil.get("prompt-databasePlacementValue"));

         mtfPlacement.textProperty().addListener(getInvalidationListener());
         mtfPlacement.textProperty().addListener((observable, oldValue, newValue) ->
         {
            if (getModel() != null)
            {
               getModel().setPlacementValue(newValue);
            }
         });
      }

      return mtfPlacement;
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
    * The fresh initial model is passed to the constructor, so the listener does not fire for it
    * and the controls keep their own starting values. Later models are copied into the controls
    * with the type set before the value type. Because the type combo's grid changes are deferred,
    * they run after the new value type is in place. A null model leaves the controls as they were.
    */
   private ObjectProperty<DatabaseProcedureParameterModel> modelProperty()
   {
      if (mpropModel == null)
      {
         mpropModel = new SimpleObjectProperty<>(this, "model", new DatabaseProcedureParameterModel());

         mpropModel.addListener((observable, oldValue, newValue) ->
         {
            final DatabaseProcedureParameterModel model = newValue;
            if (model != null)
            {
               getComboType().setValue(model.getParameterType());

               getComboValue().setValue(model.getValueType());
               getComboPlacement().setValue(model.getPlacementType());

               getTextFieldPlacement().setText(model.getPlacementValue());
               getTextFieldDateFormat().setText(model.getDateFormat());
               getTextFieldInputValue().setText(model.getInputValue());
               getTextFieldOutputValue().setText(model.getOutputValue());
            }
         });
      }

      return mpropModel;
   }

   public void setIndex(int iIndex)
   {
      indexProperty().set(iIndex);
   }

   /**
    * Unbinds first because a bound JavaFX property throws when set directly. The new model then
    * fills the controls through the listener in modelProperty.
    */
   public void setModel(DatabaseProcedureParameterModel mod)
   {
      modelProperty().unbind();
      modelProperty().set(mod);
   }
}
