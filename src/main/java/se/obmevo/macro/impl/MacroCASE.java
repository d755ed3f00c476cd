/*
 * Describes the CASE macro for macro texts: one variant taking three parameters, so the default
 * createMacroText gives %CASE(a,b,c)% from three values.
 */
package se.obmevo.macro.impl;

import se.obmevo.macro.IMacro;
import se.obmevo.macro.MacroStrings;

/**
 * The CASE macro: one variant with 3 parameters.
 */
public class MacroCASE implements IMacro {
	private final MacroStrings mstrings;

	public MacroCASE(MacroStrings strings) {
		mstrings = strings;
	}

	@Override
	public String getName() {
		return "CASE";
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
		// The count does not depend on the variant asked for, since variant 0 is the only one.
		return 3;
	}
}
