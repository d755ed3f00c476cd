package se.obmevo.macro.impl;

import se.obmevo.macro.IMacro;
import se.obmevo.macro.MacroStrings;

/**
 * The D (date) macro: %D% (today), %D(format)% and %D(format,+days)%.
 */
public class MacroD implements IMacro {
	private final MacroStrings mstrings;

	public MacroD(MacroStrings strings) {
		mstrings = strings;
	}

	@Override
	public String getName() {
		return "D";
	}

	@Override
	public MacroStrings getMacroStrings() {
		return mstrings;
	}

	@Override
	public int getVariantCount() {
		return 3;
	}

	/**
	 * Variant n has n parameters.
	 */
	@Override
	public int getVariantParameterCount(int iVariant) {
		return iVariant;
	}
}
