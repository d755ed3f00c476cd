/*
 * Sets up a for-each action with an input value, a delimiter, an iterator bucket key and a nested
 * workflow map. Controls come from lazy getters and sit in a two-column grid: labels in column 0
 * and fields in column 1, with the name block and the map spanning both. dataModelChanged and
 * updateToDataModel call the base class for the shared fields, then load or store the four
 * for-each values. Every field, and the map's latestChangeTimeProperty, feeds the base
 * invalidation listener.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.Arrays;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import org.controlsfx.control.textfield.CustomTextField;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.WorkflowMapPane;
import se.obmevo.corbit.client.workflowcomponent.action.ClientActionForEachModel;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.wcomponent.action.ActionForEachModel;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.TextUtil;

public class ActionForEachPane extends AActionSetupPane
{
   private Label                mlblDelimiter;
   private MacroTextField       mtfDelimiter;
   private Label                mlblInputValue;
   private MacroTextField       mtfInputValue;
   private Label                mlblIteratorBucket;
   private CustomTextField      mtfIteratorBucket;
   private WorkflowMapPane      mpnlWorkflowMap;

   public ActionForEachPane()
   {
   }

   @Override
   public void clearImpl()
   {
      // Clears the name block and the three text fields; the nested workflow map is left as it is.
      getNameAndDescription().clear();
      getTextFieldDelimiter().clear();
      getTextFieldInputValue().clear();
      getTextFieldIteratorBucket().clear();
   }

   @Override
   protected Pane createContentPane()
   {
      GridPane pnl = new GridPane();
      pnl.setVgap(8.0);
      pnl.setMaxWidth(Double.MAX_VALUE);
      pnl.setMaxHeight(Double.MAX_VALUE);
      return pnl;
   }

   @Override
   public AWorkflowActionModel createModel()
   {
      return new ClientActionForEachModel();
   }

   @Override
   protected void dataModelChanged(AWorkflowActionModel mod)
   {
      super.dataModelChanged(mod);

      // A null model blanks each text field with an empty string and the map with null. A non-null
      // model must be an ActionForEachModel for the casts to succeed.
      getTextFieldDelimiter().setText(mod == null ? "" : ((ActionForEachModel) mod).getDelimiter());
      getTextFieldInputValue().setText(mod == null ? "" : ((ActionForEachModel) mod).getInputValue());
      getTextFieldIteratorBucket().setText(mod == null ? "" : ((ActionForEachModel) mod).getIteratorBucket());
      getPaneWorkflowMap().setWorkflowMap(mod == null ? null : ((ActionForEachModel) mod).getWorkflowMap());
   }

   @Override
   protected void fillContent(Pane pnlContent)
   {
      // Resulting rows: 0 name and description, 1 input value, 2 delimiter, 3 iterator bucket, 4
      // workflow map.
      int iRow = 0;
      ((GridPane) pnlContent).add(getNameAndDescription(), 0, iRow++, 2, 1);
      GridPane.setHgrow(getNameAndDescription(), Priority.ALWAYS);

      ((GridPane) pnlContent).add(getLabelInputValue(), 0, iRow, 1, 1);
      ((GridPane) pnlContent).add(getTextFieldInputValue(), 1, iRow++, 1, 1);
      // Only the field column grows horizontally; the labels keep their preferred width.
      GridPane.setHgrow(getTextFieldInputValue(), Priority.ALWAYS);

      ((GridPane) pnlContent).add(getLabelDelimiter(), 0, iRow, 1, 1);
      ((GridPane) pnlContent).add(getTextFieldDelimiter(), 1, iRow++, 1, 1);
      GridPane.setHgrow(getTextFieldDelimiter(), Priority.ALWAYS);

      ((GridPane) pnlContent).add(getLabelIteratorBucket(), 0, iRow, 1, 1);
      ((GridPane) pnlContent).add(getTextFieldIteratorBucket(), 1, iRow++, 1, 1);
      GridPane.setHgrow(getTextFieldIteratorBucket(), Priority.ALWAYS);

      ((GridPane) pnlContent).add(getPaneWorkflowMap(), 0, iRow++, 2, 1);
      // The map is the only node given vertical growth, so it takes all leftover height.
      GridPane.setFillHeight(getPaneWorkflowMap(), true);
      GridPane.setHgrow(getPaneWorkflowMap(), Priority.ALWAYS);
      GridPane.setVgrow(getPaneWorkflowMap(), Priority.ALWAYS);
   }

   @Override
   protected String getDefaultNameFromUI()
   {
      // Example: with input value abc, the name is the localized forEachIn text, a space, then
      // abc. An empty input leaves a trailing space.
      StringBuilder str = new StringBuilder(TextUtil.get("forEachIn")).append(" ");
      str.append(getTextFieldInputValue().getText());

      return str.toString();
   }

   private Label getLabelDelimiter()
   {
      if (mlblDelimiter == null)
         mlblDelimiter = new Label(TextUtil.get("delimiter"));

      return mlblDelimiter;
   }

   private Label getLabelInputValue()
   {
      if (mlblInputValue == null)
         mlblInputValue = new Label(TextUtil.get("inputValue"));

      return mlblInputValue;
   }

   private Label getLabelIteratorBucket()
   {
      if (mlblIteratorBucket == null)
         mlblIteratorBucket = new Label(TextUtil.get("iteratorBucketKey"));

      return mlblIteratorBucket;
   }

   private WorkflowMapPane getPaneWorkflowMap()
   {
      if (mpnlWorkflowMap == null)
      {
         mpnlWorkflowMap = new ActionForEachWorkflowMapPane();
         // Edits inside the nested map reach the invalidation listener through
         // latestChangeTimeProperty, even when no text field changes.
         mpnlWorkflowMap.latestChangeTimeProperty().addListener(getInvalidationListener());
      }
      return mpnlWorkflowMap;
   }

   @Override
   public List<String> getSupportedClassIDs()
   {
      // The list holds exactly one class ID.
      return Arrays.asList(new String[]{"system.action.forEach"});
   }

   private MacroTextField getTextFieldDelimiter()
   {
      if (mtfDelimiter == null)
      {
         // The delimiter and the input value take the full macro list; the iterator bucket below
         // is a CustomTextField built with no macro list.
         mtfDelimiter = new MacroTextField(CorbitClientUtil.getMacroListFull());
         // A maximum width of Double.MAX_VALUE lets the Hgrow set in fillContent actually widen
         // the field.
         mtfDelimiter.setMaxWidth(Double.MAX_VALUE);
         mtfDelimiter.textProperty().addListener(getInvalidationListener());
      }
      return mtfDelimiter;
   }

   private MacroTextField getTextFieldInputValue()
   {
      if (mtfInputValue == null)
      {
         mtfInputValue = new MacroTextField(CorbitClientUtil.getMacroListFull());
         mtfInputValue.setMaxWidth(Double.MAX_VALUE);
         mtfInputValue.textProperty().addListener(getInvalidationListener());
      }
      return mtfInputValue;
   }

   private CustomTextField getTextFieldIteratorBucket()
   {
      if (mtfIteratorBucket == null)
      {
         mtfIteratorBucket = new CustomTextField();
         mtfIteratorBucket.setMaxWidth(Double.MAX_VALUE);
         mtfIteratorBucket.textProperty().addListener(getInvalidationListener());
      }
      return mtfIteratorBucket;
   }

   @Override
   protected void updateToDataModel(AWorkflowActionModel mod)
   {
      // Shared fields go first, then the four for-each values. Unlike dataModelChanged there is no
      // null branch, so mod must be a non-null ActionForEachModel.
      super.updateToDataModel(mod);

      ((ActionForEachModel) mod).setDelimiter(getTextFieldDelimiter().getText());
      ((ActionForEachModel) mod).setInputValue(getTextFieldInputValue().getText());
      ((ActionForEachModel) mod).setIteratorBucket(getTextFieldIteratorBucket().getText());
      ((ActionForEachModel) mod).setWorkflowMap(getPaneWorkflowMap().getWorkflowMap());
   }

}
