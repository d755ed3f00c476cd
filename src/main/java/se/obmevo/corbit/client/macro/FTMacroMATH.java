/*
 * Supplies the MATH macro with localized descriptions, two variant names and parameter text, and
 * builds a combo-box editor for parameter 0 that picks one of four arithmetic operators. The
 * editor keeps the parameter as a string. parseValue turns that string into a MathOperator through
 * MathOperator.parse and selects it. On each user selection, fireChange stores the selected
 * operator's string value and parses it again, so the string and the selection agree.
 */
package se.obmevo.corbit.client.macro;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

import se.obmevo.fx.AChangePane;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.macro.IMacroUI;
import se.obmevo.macro.IMacro;
import se.obmevo.macro.MacroStrings;
import se.obmevo.macro.MathOperator;
import se.obmevo.macro.impl.MacroMATH;
import se.obmevo.util.TextUtil;

public class FTMacroMATH extends MacroMATH implements IMacroUI {

  public FTMacroMATH() {
    // Variant 1 reuses variant 0's keys for parameters 0 to 2 and adds a fourth parameter, index
    // 3, with its own name and info keys.
    super(
      new MacroStrings().setShortDescription(TextUtil.get("macro-MATH-shortDescription"))
        .setLongDescription(TextUtil.get("macro-MATH-longDescription")).setVariantName(0, TextUtil.get("macro-MATH-variant0"))
        .setVariantName(1, TextUtil.get("macro-MATH-variant1")).setVariantParameterName(0, 0, TextUtil.get("macro-MATH-variant0-parameter0"))
        .setVariantParameterName(0, 1, TextUtil.get("macro-MATH-variant0-parameter1")).setVariantParameterName(0, 2, TextUtil.get("macro-MATH-variant0-parameter2"))
        .setVariantParameterName(1, 0, TextUtil.get("macro-MATH-variant0-parameter0")).setVariantParameterName(1, 1, TextUtil.get("macro-MATH-variant0-parameter1"))
        .setVariantParameterName(1, 2, TextUtil.get("macro-MATH-variant0-parameter2")).setVariantParameterName(1, 3, TextUtil.get("macro-MATH-variant1-parameter3"))
        .setVariantParameterInfo(0, 0, TextUtil.get("macro-MATH-variant0-parameter0"), TextUtil.get("macro-MATH-variant0-parameter0-infoDescription"))
        .setVariantParameterInfo(0, 1, TextUtil.get("macro-MATH-variant0-parameter1"), TextUtil.get("macro-MATH-variant0-parameter1-infoDescription"))
        .setVariantParameterInfo(0, 2, TextUtil.get("macro-MATH-variant0-parameter2"), TextUtil.get("macro-MATH-variant0-parameter2-infoDescription"))
        .setVariantParameterInfo(1, 0, TextUtil.get("macro-MATH-variant0-parameter0"), TextUtil.get("macro-MATH-variant0-parameter0-infoDescription"))
        .setVariantParameterInfo(1, 1, TextUtil.get("macro-MATH-variant0-parameter1"), TextUtil.get("macro-MATH-variant0-parameter1-infoDescription"))
        .setVariantParameterInfo(1, 2, TextUtil.get("macro-MATH-variant0-parameter2"), TextUtil.get("macro-MATH-variant0-parameter2-infoDescription"))
        .setVariantParameterInfo(1, 3, TextUtil.get("macro-MATH-variant1-parameter3"), TextUtil.get("macro-MATH-variant1-parameter3-infoDescription")));
  }

  @Override
  public Region getVariantParameterInputNode(int iVariant, int iParameter, String strValue, List<IMacro> lstAvailableMacros) {
    // Only parameter 0, the operator, gets a custom editor, whatever the variant; other indices
    // get null.
    if (iParameter == 0) {
      return new MathOperatorInput(strValue, lstAvailableMacros);
    } else {
      return null;
    }
  }

  /**
   * mstrValue holds the operator string the combo box is filled from; the macro list given to the
   * constructor is not kept.
   */
  public class MathOperatorInput extends AChangePane {
    private String mstrValue;
    private BComboBox<MathOperator> mcmbOperator;

    public MathOperatorInput(String strValue, List<IMacro> lstAvailableMacros) {
      getStyleClass().add("macro-math-operator-view");
      mstrValue = strValue;

      final HBox box = new HBox();
      box.getStyleClass().add("macro-math-operator-input");
      box.getChildren().add(getOperatorCombo());
      getChildren().add(box);

      // Runs after the combo box is built and added, selecting the operator parsed from the
      // initial string.
      parseValue();
    }

    @Override
    protected void clearImpl() {
      // Resets the selection to ADDITION; unlike parseValue, this does not switch the listener
      // off.
      getOperatorCombo().setValue(MathOperator.ADDITION);
    }

    private ListCell<MathOperator> createOperatorCell() {
      return new ListCell<MathOperator>() {
        @Override
        protected void updateItem(MathOperator item, boolean fEmpty) {
          super.updateItem(item, fEmpty);

          // The label text is set on a later FX run using the captured item and empty flag; an
          // empty cell gets no text.
          Platform.runLater(() -> {
            if (!fEmpty) {
              switch (item) {
                case ADDITION: {
                  // Each label is the operator symbol followed by its localized name in
                  // parentheses, for example "+ (" plus the addition text plus ")".
                  setText(new StringBuilder("+ (").append(TextUtil.get("macro-MATH-operator-addition")).append(")").toString());
                  break;
                }
                case SUBTRACTION: {
                  setText(new StringBuilder("- (").append(TextUtil.get("macro-MATH-operator-subtraction")).append(")").toString());
                  break;
                }
                case MULTIPLICATION: {
                  setText(new StringBuilder("× (").append(TextUtil.get("macro-MATH-operator-multiplication")).append(")").toString());
                  break;
                }
                case DIVISION: {
                  setText(new StringBuilder("÷ (").append(TextUtil.get("macro-MATH-operator-division")).append(")").toString());
                  break;
                }
              }
            } else {
              setText(null);
            }
          });
        }
      };
    }

    @Override
    public void fireChange() {
      super.fireChange();

      // Stores the selected operator's string form; parseValue then maps it back through
      // MathOperator.parse and reselects it with the listener off.
      mstrValue = getOperatorCombo().getValue().getValue();
      parseValue();
    }

    private BComboBox<MathOperator> getOperatorCombo() {
      if (mcmbOperator == null) {
        mcmbOperator = new BComboBox<>();
        // Dropdown and button cells share one factory, so the shown value matches the list labels.
        mcmbOperator.setCellFactory((listView) -> {
          return createOperatorCell();
        });
        mcmbOperator.setButtonCell(createOperatorCell());
        mcmbOperator.getItems().addAll(MathOperator.ADDITION, MathOperator.SUBTRACTION, MathOperator.MULTIPLICATION, MathOperator.DIVISION);

        // Registered only once, when the combo box is first created by this getter.
        mcmbOperator.valueProperty().addListener(getInvalidationListener());
      }

      return mcmbOperator;
    }

    private void parseValue() {
      MathOperator operator = MathOperator.parse(valueProperty());

      // Turns the shared listener off so selecting the parsed operator is not treated as a user
      // change.
      getInvalidationListener().setEnabled(false);
      getOperatorCombo().getSelectionModel().select(operator);
      getInvalidationListener().setEnabled(true);

      operator = null;
    }

    private String valueProperty() {
      return mstrValue;
    }
  }
}
