package se.obmevo.fx.macro;

import java.util.List;

import javafx.scene.layout.Region;

import se.obmevo.macro.IMacro;

/**
 * A macro with its own inputs for some parameters.
 */
public interface IMacroUI {
	/**
	 * The input of a parameter of a variant, showing the value; null for a plain text input. Its
	 * value is read from its text inputs and choices, in order.
	 */
	public Region getVariantParameterInputNode(int iVariant, int iParameter, String strValue, List<IMacro> lstAvailableMacros);
}
