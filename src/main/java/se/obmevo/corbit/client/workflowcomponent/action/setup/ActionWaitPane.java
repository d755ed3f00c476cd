/*
 * Setup pane for a wait action whose condition compares a first value with an optional second
 * value, with optional date formats and a timeout in seconds. Each getter builds its control
 * lazily on first call and registers it with the inherited invalidation listener. dataModelChanged
 * copies an ActionWaitModel into the controls, and updateToDataModel writes them back; both then
 * call the base implementation. The selected comparison drives visibility: the date-format fields
 * appear only for comparisons that need a date format, and the second value hides when the
 * comparison needs only one value.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.Arrays;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.controlsfx.control.textfield.CustomTextField;

import se.obmevo.corbit.client.ComparisonComboBox;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.workflowcomponent.action.ClientActionWaitModel;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.Comparison;
import se.obmevo.corbit.common.wcomponent.action.ActionWaitModel;
import se.obmevo.fx.LFXUtil;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.TextUtil;

public class ActionWaitPane extends AActionSetupPane
{
//=========================================================================== Variable ===
    private GridPane mpnlGridConditionAndTimeout;
    private MacroTextField mtfValue1;
    private CustomTextField mtfDateFormat1;
    private ComparisonComboBox mcmbCompare;
    private MacroTextField mtfValue2;
    private CustomTextField mtfDateFormat2;
    private CustomTextField mtfTimeout;
//=========================================================================== Constructor ===
    public ActionWaitPane()
    {
        getPaneSource().setExpanded(true);
    }
//=========================================================================== Public ===
    @Override
    public AWorkflowActionModel createModel()
    {
        return new ClientActionWaitModel();
    }
//=========================================================================== Protected ===
    @Override
    protected void dataModelChanged(AWorkflowActionModel mod)
    {
        // A null model clears every control. Otherwise the model is cast to ActionWaitModel, so
        // any other model type throws a ClassCastException here.
        getInputValue1()        .setText(     mod == null ? ""   :  ((ActionWaitModel)mod).getValue1());
        getInputDateFormat1()   .setText(     mod == null ? ""   :  ((ActionWaitModel)mod).getDateFormat1());
        // The visibility bindings of the date-format and second-value fields follow this value, so
        // after loading they show or hide to match the stored comparison.
        getComboCompare()       .setValue(    mod == null ? null :  ((ActionWaitModel)mod).getComparison());
        getInputValue2()        .setText(     mod == null ? ""   :  ((ActionWaitModel)mod).getValue2());
        getInputDateFormat2()   .setText(     mod == null ? ""   :  ((ActionWaitModel)mod).getDateFormat2());
        // A timeout of zero or less shows as an empty field, so the prompt text reappears. For
        // example, 30 shows as "30", and -1, which updateToDataModel stores for unparsable text,
        // shows as blank.
        getInputTimeout()       .setText(     mod == null ? ""   : (((ActionWaitModel)mod).getTimeout() > 0 ? "" + ((ActionWaitModel)mod).getTimeout() : "") );

        super.dataModelChanged(mod);
    }

    @Override
    protected void fillContent(Pane pnlContent)
    {
        // The order of children is the order on screen. Hidden date-format and second-value fields
        // take no space because their managed property follows their visibility.
        pnlContent.getChildren().addAll(getNameAndDescription(), getInputValue1(), getInputDateFormat1(), getComboCompare(), getInputValue2(), getInputDateFormat2(), getInputTimeout());

        // VBox.setMargin only takes effect when pnlContent is a VBox. These top insets separate
        // the condition block from the name fields and the timeout from the condition.
        VBox.setMargin(getInputValue1(), new Insets(21,0,0,0));
        VBox.setMargin(getInputTimeout(), new Insets(21,0,0,0));
    }

    private ComparisonComboBox getComboCompare()
    {
        if(mcmbCompare == null)
        {
            // Offers eleven comparisons: equality and inequality, presence of a value, four
            // orderings and four date orderings.
            mcmbCompare = new ComparisonComboBox(Comparison.EQUALS,
                                           Comparison.NOT_EQUALS,
                                           Comparison.HAS_VALUE,
                                           Comparison.LESS_THAN,
                                           Comparison.LESS_THAN_OR_EQUALS,
                                           Comparison.MORE_THAN,
                                           Comparison.MORE_THAN_OR_EQUALS,
                                           Comparison.DATE_LESS_THAN,
                                           Comparison.DATE_LESS_THAN_OR_EQUALS,
                                           Comparison.DATE_MORE_THAN,
                                           Comparison.DATE_MORE_THAN_OR_EQUALS
                                    );
            // Changing the comparison counts as an edit and also re-evaluates the visibility
            // bindings of the dependent fields.
            mcmbCompare.valueProperty().addListener(getInvalidationListener());
        }
        return mcmbCompare;
    }

    @Override
    protected String getDefaultNameFromUI()
    {
        return TextUtil.get("actionType-wait");
    }

    private CustomTextField getInputDateFormat1()
    {
        if(mtfDateFormat1 == null)
        {
            mtfDateFormat1 = new CustomTextField();
            Label lblDF = new Label();
            lblDF.setText(TextUtil.get("dateFormat"));
            lblDF.getStyleClass().add("label-unit");
            mtfDateFormat1.setLeft(lblDF);
            mtfDateFormat1.textProperty().addListener(getInvalidationListener());
            GridPane.setHgrow(mtfDateFormat1, Priority.ALWAYS);
            mtfDateFormat1.setMaxWidth(Double.MAX_VALUE);
            // Binding managed to visible makes a hidden field drop out of layout instead of
            // leaving an empty gap.
            mtfDateFormat1.managedProperty().bind(mtfDateFormat1.visibleProperty());
            // Visible only while a comparison is selected and that comparison requires a date
            // format. With no selection the field is hidden.
            mtfDateFormat1.visibleProperty().bind(Bindings.createBooleanBinding(() ->
            {
                if(getComboCompare().getValue() != null && getComboCompare().getValue().isRequiringDateFormat())
                    return true;
                return false;
            },getComboCompare().valueProperty()));
        }
        return mtfDateFormat1;
    }

    private CustomTextField getInputDateFormat2()
    {
        if(mtfDateFormat2 == null)
        {
            mtfDateFormat2 = new CustomTextField();
            Label lblDF = new Label();
            lblDF.setText(TextUtil.get("dateFormat"));
            lblDF.getStyleClass().add("label-unit");
            mtfDateFormat2.setLeft(lblDF);
            mtfDateFormat2.textProperty().addListener(getInvalidationListener());
            GridPane.setHgrow(mtfDateFormat2, Priority.ALWAYS);
            mtfDateFormat2.setMaxWidth(Double.MAX_VALUE);
            mtfDateFormat2.managedProperty().bind(mtfDateFormat2.visibleProperty());
            // Uses the same rule as the first date-format field, so both date-format fields appear
            // and disappear together.
            mtfDateFormat2.visibleProperty().bind(Bindings.createBooleanBinding(() ->
            {
                if(getComboCompare().getValue() != null && getComboCompare().getValue().isRequiringDateFormat())
                    return true;
                return false;
            },getComboCompare().valueProperty()));
        }
        return mtfDateFormat2;
    }

    private CustomTextField getInputTimeout()
    {
        if(mtfTimeout == null)
        {
            mtfTimeout = new CustomTextField();
            mtfTimeout.setLeft(LFXUtil.createCircleIconPane(16,"icon-decoration","timeout"));
            mtfTimeout.textProperty().addListener(getInvalidationListener());
            Label lbls = new Label();
            lbls.setText(TextUtil.get("timeUnitSecond"));
            lbls.getStyleClass().add("label-unit");
            // The seconds label sits on the right. updateToDataModel parses this text as a whole
            // number, so text such as "1.5" or "10s" is stored as -1.
            mtfTimeout.setRight(lbls);
            GridPane.setHgrow(mtfTimeout, Priority.ALWAYS);
            mtfTimeout.setMaxWidth(Double.MAX_VALUE);
            mtfTimeout.setPromptText(TextUtil.get("timeout"));
        }
        return mtfTimeout;
    }

    private MacroTextField getInputValue1()
    {
        if(mtfValue1 == null)
        {
            // Both value fields offer the full macro list, so values can contain macros rather
            // than only literal text.
            mtfValue1 = new MacroTextField(CorbitClientUtil.getMacroListFull());
            mtfValue1.promptTextProperty().set(TextUtil.get("value"));
            mtfValue1.textProperty().addListener(getInvalidationListener());
            GridPane.setHgrow(mtfValue1, Priority.ALWAYS);
            mtfValue1.setMaxWidth(Double.MAX_VALUE);
        }
        return mtfValue1;
    }

    private MacroTextField getInputValue2()
    {
        if(mtfValue2 == null)
        {
            mtfValue2 = new MacroTextField(CorbitClientUtil.getMacroListFull());
            mtfValue2.promptTextProperty().set(TextUtil.get("value"));
            mtfValue2.textProperty().addListener(getInvalidationListener());
            GridPane.setHgrow(mtfValue2, Priority.ALWAYS);
            mtfValue2.setMaxWidth(Double.MAX_VALUE);
            mtfValue2.managedProperty().bind(mtfValue2.visibleProperty());
            // The default here is the reverse of the date-format fields. The field hides only when
            // a comparison is selected and it does not need two values, so with no selection it
            // stays visible.
            mtfValue2.visibleProperty().bind(Bindings.createBooleanBinding(() ->
            {
                if(getComboCompare().getValue() != null && getComboCompare().getValue().isRequiringTwoValues() == false)
                    return false;
                return true;
            },getComboCompare().valueProperty()));
        }
        return mtfValue2;
    }
    @Override
    public List<String> getSupportedClassIDs()
    {
        return Arrays.asList("system.action.wait");
    }

    /**
     * The model is cast without a check, so it must be an ActionWaitModel. Hidden fields are still
     * written, so a date format typed before switching to a non-date comparison stays in the
     * model.
     */
    @Override
    protected void updateToDataModel(AWorkflowActionModel mod)
    {
        ((ActionWaitModel)mod).setValue1(        getInputValue1().getText());
        ((ActionWaitModel)mod).setDateFormat1(   getInputDateFormat1().getText());
        ((ActionWaitModel)mod).setComparison(    getComboCompare().getValue());
        ((ActionWaitModel)mod).setValue2(        getInputValue2().getText());
        ((ActionWaitModel)mod).setDateFormat2(   getInputDateFormat2().getText());
        // Empty or non-numeric text makes parseInt throw, and the timeout is then stored as -1.
        // For example, "" gives -1 and "45" gives 45, while a typed "0" or "-5" is stored as
        // typed.
        try
        {
            ((ActionWaitModel)mod).setTimeout(Integer.parseInt(getInputTimeout().getText()));
        }
        catch (Exception e)
        {
            ((ActionWaitModel)mod).setTimeout(-1);
        }

        super.updateToDataModel(mod);
    }
//=========================================================================== Private ===
}
