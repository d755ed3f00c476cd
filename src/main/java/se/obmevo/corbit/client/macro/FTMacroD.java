/*
 * Supplies the D macro with localized descriptions, three variant names, and parameter names and
 * info, all read from TextUtil keys at construction. Variant 0 gets no parameter entries, variant
 * 1 gets one and variant 2 gets two, and no custom editor is built for any parameter.
 */
package se.obmevo.corbit.client.macro;

import java.util.List;

import javafx.scene.layout.Region;

import se.obmevo.fx.macro.IMacroUI;
import se.obmevo.macro.IMacro;
import se.obmevo.macro.MacroStrings;
import se.obmevo.macro.impl.MacroD;
import se.obmevo.util.TextUtil;

public class FTMacroD extends MacroD implements IMacroUI {

  public FTMacroD() {
    super(new MacroStrings().setShortDescription(TextUtil.get("macro-D-shortDescription")).setLongDescription(TextUtil.get("macro-D-longDescription"))
      .setVariantName(0, TextUtil.get("macro-D-variant0")).setVariantName(1, TextUtil.get("macro-D-variant1")).setVariantName(2, TextUtil.get("macro-D-variant2"))
      .setVariantParameterName(1, 0, TextUtil.get("macro-D-variant1-parameter0")).setVariantParameterName(2, 0, TextUtil.get("macro-D-variant2-parameter0"))
      .setVariantParameterName(2, 1, TextUtil.get("macro-D-variant1-parameter0")).setVariantParameterInfo(1, 0, TextUtil.get("macro-D-variant1-parameter0"),
        TextUtil.get("macro-D-variant1-parameter0-infoDescription"))
      .setVariantParameterInfo(2, 0, TextUtil.get("macro-D-variant2-parameter0"), TextUtil.get("macro-D-variant2-parameter0-infoDescription"))
      .setVariantParameterInfo(2, 1, TextUtil.get("macro-D-variant1-parameter0"), TextUtil.get("macro-D-variant1-parameter0-infoDescription")));
  }

  @Override
  public Region getVariantParameterInputNode(int iVariant, int iParameter, String strValue, List<IMacro> lstAvailableMacros) {
    // No parameter of any variant has a custom input node, so null is returned for every index.
    return null;
  }
}
