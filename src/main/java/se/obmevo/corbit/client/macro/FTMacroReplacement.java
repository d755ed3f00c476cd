/*
 * Builds a replacement macro for one given character string, passing it to MacroReplacement with
 * short and long descriptions whose localized text is filled with that same string.
 */
package se.obmevo.corbit.client.macro;

import se.obmevo.macro.MacroStrings;
import se.obmevo.macro.impl.MacroReplacement;
import se.obmevo.util.TextUtil;

public class FTMacroReplacement extends MacroReplacement {

  public FTMacroReplacement(String strChar) {
    super(strChar, new MacroStrings().setShortDescription(TextUtil.get("macro-replacement-shortDescriptioin", new String[] {
      strChar
    })).setLongDescription(TextUtil.get("macro-replacement-longDescriptioin", new String[] {
      strChar
    })));
  }

}
