package se.obmevo.macro.impl;

import java.util.List;

import se.obmevo.macro.IMacro;
import se.obmevo.macro.MacroStrings;

/**
 * A macro that stands for a character that has a meaning in macro texts: "%" + the given text,
 * e.g. "%%" for "%" and "%,%" for ",".
 */
public class MacroReplacement implements IMacro {
	private final String mstrText;
	private final MacroStrings mstrings;

	public MacroReplacement(String strText, MacroStrings strings) {
		mstrText = strText;
		mstrings = strings;
	}

	@Override
	public String createMacroText(int iVariant, List<String> lstParameter) {
		return "%" + mstrText;
	}

	@Override
	public String getName() {
		return mstrText;
	}

	@Override
	public MacroStrings getMacroStrings() {
		return mstrings;
	}

	@Override
	public int getVariantCount() {
		return 1;
	}

	@Override
	public int getVariantParameterCount(int iVariant) {
		return 0;
	}
}
