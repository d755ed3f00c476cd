/*
 * Describes the DATE_COMPARE macro with a single variant of four parameters; the default
 * createMacroText leaves missing values empty, so one value x gives %DATE_COMPARE(x,,,)%.
 */
package se.obmevo.macro.impl;

import se.obmevo.macro.IMacro;
import se.obmevo.macro.MacroStrings;

/**
 * The DATE_COMPARE macro: one variant with 4 parameters.
 */
public class MacroDATE_COMPARE implements IMacro {
	private final MacroStrings mstrings;

	public MacroDATE_COMPARE(MacroStrings strings) {
		mstrings = strings;
	}

	@Override
	public String getName() {
		return "DATE_COMPARE";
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
		return 4;
	}
}
