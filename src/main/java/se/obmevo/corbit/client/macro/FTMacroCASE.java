/*
 * Supplies the CASE macro with localized description and parameter text, and builds a custom
 * editor for its first parameter: a row holding a left operand field, a comparison selector and a
 * right operand field. The editor keeps the parameter as one string in mstrValue. parseValue
 * splits that string through MacroUtil and fills the three controls from it. On each edit,
 * fireChange joins the controls back into the string and parses it again, so the controls and the
 * string stay in step.
 */
package se.obmevo.corbit.client.macro;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

import se.obmevo.fx.AChangePane;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.control.MacroParameterTextField;
import se.obmevo.fx.macro.IMacroUI;
import se.obmevo.macro.CaseCondition;
import se.obmevo.macro.CaseEvaluator;
import se.obmevo.macro.IMacro;
import se.obmevo.macro.MacroStrings;
import se.obmevo.macro.MacroUtil;
import se.obmevo.macro.impl.MacroCASE;
import se.obmevo.util.TextUtil;

public class FTMacroCASE extends MacroCASE implements IMacroUI {

  public FTMacroCASE() {
    // Variant 0 gets a name and an info entry for each of its three parameters, looked up by text
    // key through TextUtil when the macro is constructed.
    super(
      new MacroStrings().setShortDescription(TextUtil.get("macro-CASE-shortDescription")).setLongDescription(TextUtil.get("macro-CASE-longDescription"))
        .setVariantParameterName(0, 0, TextUtil.get("macro-CASE-variant0-parameter0")).setVariantParameterName(0, 1, TextUtil.get("macro-CASE-variant0-parameter1"))
        .setVariantParameterName(0, 2, TextUtil.get("macro-CASE-variant0-parameter2")).setVariantParameterInfo(0, 0, TextUtil.get("macro-CASE-variant0-parameter0"),
          TextUtil.get("macro-CASE-variant0-parameter0-infoDescription")).setVariantParameterInfo(0, 1, TextUtil.get("macro-CASE-variant0-parameter1"),
            TextUtil.get("macro-CASE-variant0-parameter1-infoDescription"))
        .setVariantParameterInfo(0, 2, TextUtil.get("macro-CASE-variant0-parameter2"), TextUtil.get("macro-CASE-variant0-parameter2-infoDescription")));
  }

  @Override
  public Region getVariantParameterInputNode(int iVariant, int iParameter, String strValue, List<IMacro> lstAvailableMacros) {
    // Only parameter 0, the condition, has a custom editor; iVariant is not consulted, and every
    // other parameter index gets null.
    if (iParameter == 0) {
      return new CaseConditionInput(strValue, lstAvailableMacros);
    } else {
      return null;
    }
  }

  /**
   * An inner class holding the raw parameter string plus three controls created lazily by their
   * getters; the string is what the controls are filled from.
   */
  public class CaseConditionInput extends AChangePane {
    private String mstrValue;
    private List<IMacro> mlstAvailableMacros;
    private MacroParameterTextField mtfLeftCondition;
    private BComboBox<CaseEvaluator> mcmbCondition;
    private MacroParameterTextField mtfRightCondition;

    public CaseConditionInput(String strValue, List<IMacro> lstAvailableMacros) {
      getStyleClass().add("macro-case-condition-view");
      mstrValue = strValue;
      // Must be assigned before the getters below first run, because createInput reads this list
      // when each operand field is built.
      mlstAvailableMacros = lstAvailableMacros;

      final HBox box = new HBox();
      box.getStyleClass().add("macro-case-condition-input");
      box.getChildren().add(getLeftInput());
      box.getChildren().add(getConditionCombo());
      box.getChildren().add(getRightInput());
      getChildren().add(box);

      // Runs last, once all three controls exist, to fill them from the incoming string.
      parseValue();
    }

    @Override
    protected void clearImpl() {
      // Restores the defaults of empty operands and EQUALS; unlike parseValue, this does not
      // switch the listener off around the writes.
      getLeftInput().setText("");
      getConditionCombo().setValue(CaseEvaluator.EQUALS);
      getRightInput().setText("");
    }

    private ListCell<CaseEvaluator> createConditionCell() {
      return new ListCell<CaseEvaluator>() {
        @Override
        protected void updateItem(CaseEvaluator item, boolean fEmpty) {
          super.updateItem(item, fEmpty);

          // The text is applied on a later run of the FX thread, using the item and empty flag
          // captured at this call, so the label changes after updateItem returns.
          Platform.runLater(() -> {
            // Empty or null cells show no text; each of the six evaluators maps to its own
            // localized key.
            if (fEmpty || item == null) {
              setText(null);
            } else {
              switch (item) {
                case EQUALS: {
                  setText(TextUtil.get("macro-CASE-condition-equals"));
                  break;
                }
                case NOT_EQUALS: {
                  setText(TextUtil.get("macro-CASE-condition-notEquals"));
                  break;
                }
                case LESS_THAN_OR_EQUALS: {
                  setText(TextUtil.get("macro-CASE-condition-lessThanOrEquals"));
                  break;
                }
                case MORE_THAN_OR_EQUALS: {
                  setText(TextUtil.get("macro-CASE-condition-moreThanOrEquals"));
                  break;
                }
                case LESS_THAN: {
                  setText(TextUtil.get("macro-CASE-condition-lessThan"));
                  break;
                }
                case MORE_THAN: {
                  setText(TextUtil.get("macro-CASE-condition-moreThan"));
                  break;
                }
              }
            }
          });
        }
      };
    }

    private MacroParameterTextField createInput() {
      final MacroParameterTextField tf = new MacroParameterTextField(null);
      // With a null macro list the field's own list is left as it is rather than cleared.
      if (getAvailableMacros() != null) {
        tf.getAvailableMacros().setAll(getAvailableMacros());
      }
      // The shared listener from AChangePane; parseValue switches it off while it writes text into
      // this field.
      tf.textProperty().addListener(getInvalidationListener());

      return tf;
    }

    @Override
    public void fireChange() {
      super.fireChange();

      // Joins the left text, the evaluator's string form and the right text with no separator, so
      // "a", EQUALS and "b" become "a" + EQUALS + "b"; parseValue then splits this back and
      // rewrites the controls.
      mstrValue = new StringBuilder(String.valueOf(getLeftInput().getText())).append(getConditionCombo().getValue()).append(getRightInput().getText()).toString();
      parseValue();
    }

    private List<IMacro> getAvailableMacros() {
      return mlstAvailableMacros;
    }

    private BComboBox<CaseEvaluator> getConditionCombo() {
      if (mcmbCondition == null) {
        mcmbCondition = new BComboBox<>();
        // The dropdown cells and the button cell come from the same factory, so the selected value
        // shows the same localized label as the list.
        mcmbCondition.setCellFactory((listView) -> {
          return createConditionCell();
        });
        mcmbCondition.setButtonCell(createConditionCell());
        // Six evaluators are offered, with each strict comparison listed before its or-equals
        // form.
        mcmbCondition.getItems().addAll(CaseEvaluator.EQUALS, CaseEvaluator.NOT_EQUALS, CaseEvaluator.LESS_THAN, CaseEvaluator.LESS_THAN_OR_EQUALS,
          CaseEvaluator.MORE_THAN, CaseEvaluator.MORE_THAN_OR_EQUALS);

        mcmbCondition.valueProperty().addListener(getInvalidationListener());
      }

      return mcmbCondition;
    }

    private MacroParameterTextField getLeftInput() {
      if (mtfLeftCondition == null) {
        mtfLeftCondition = createInput();
        mtfLeftCondition.getStyleClass().add("left-condition");
      }

      return mtfLeftCondition;
    }

    private MacroParameterTextField getRightInput() {
      if (mtfRightCondition == null) {
        mtfRightCondition = createInput();
        mtfRightCondition.getStyleClass().add("right-condition");
      }

      return mtfRightCondition;
    }

    private void parseValue() {
      // MacroUtil splits the stored string into a left operand, an evaluator and a right operand.
      CaseCondition cond = MacroUtil.parseCaseCondition(valueProperty());

      // The listener is off during these writes so programmatic updates are not reported as edits,
      // and it is turned back on so later user edits are.
      getInvalidationListener().setEnabled(false);
      getLeftInput().setText(cond.getLeftCondition());
      getConditionCombo().getSelectionModel().select(cond.getEvaluator());
      getRightInput().setText(cond.getRightCondition());
      getInvalidationListener().setEnabled(true);

      cond = null;
    }

    private String valueProperty() {
      return mstrValue;
    }
  }
}
