/*
 * Supplies the DATE_COMPARE macro with its localized short and long descriptions, and with names
 * and info texts for the four parameters of its single variant 0, each fetched from TextUtil at
 * construction time. It builds no custom editor, so every parameter is left without an input node.
 */
package se.obmevo.corbit.client.macro;

import java.util.List;

import javafx.scene.layout.Region;

import se.obmevo.fx.macro.IMacroUI;
import se.obmevo.macro.IMacro;
import se.obmevo.macro.MacroStrings;
import se.obmevo.macro.impl.MacroDATE_COMPARE;
import se.obmevo.util.TextUtil;

public class FTMacroDATE_COMPARE extends MacroDATE_COMPARE implements IMacroUI {

  public FTMacroDATE_COMPARE() {
    // Parameter indices 0 to 3 each get a name and an info entry, and the info title reuses the
    // same key as the name.
    super(
      new MacroStrings().setShortDescription(TextUtil.get("macro-DATE_COMPARE-shortDescription")).setLongDescription(TextUtil.get("macro-DATE_COMPARE-longDescription"))
        .setVariantParameterName(0, 0, TextUtil.get("macro-DATE_COMPARE-variant0-parameter0"))
        .setVariantParameterName(0, 1, TextUtil.get("macro-DATE_COMPARE-variant0-parameter1"))
        .setVariantParameterName(0, 2, TextUtil.get("macro-DATE_COMPARE-variant0-parameter2"))
        .setVariantParameterName(0, 3, TextUtil.get("macro-DATE_COMPARE-variant0-parameter3")).setVariantParameterInfo(0, 0, TextUtil.get("macro-DATE_COMPARE-variant0-parameter0"),
            TextUtil.get("macro-DATE_COMPARE-variant0-parameter0-infoDescription"))
        .setVariantParameterInfo(0, 1, TextUtil.get("macro-DATE_COMPARE-variant0-parameter1"), TextUtil.get("macro-DATE_COMPARE-variant0-parameter1-infoDescription"))
        .setVariantParameterInfo(0, 2, TextUtil.get("macro-DATE_COMPARE-variant0-parameter2"), TextUtil.get("macro-DATE_COMPARE-variant0-parameter2-infoDescription"))
        .setVariantParameterInfo(0, 3, TextUtil.get("macro-DATE_COMPARE-variant0-parameter3"), TextUtil.get("macro-DATE_COMPARE-variant0-parameter3-infoDescription")));
  }

  @Override
  public Region getVariantParameterInputNode(int iVariant, int iParameter, String strValue, List<IMacro> lstAvailableMacros) {
    // Returns null for every variant and parameter, so no parameter gets a custom input node.
    return null;
  }
}
