package se.obmevo.fx.control;

import javafx.collections.ObservableList;

import se.obmevo.macro.IMacro;

/**
 * Macro text field for a parameter of a macro (macros nest in parameters).
 */
public class MacroParameterTextField extends MacroTextField {

	public MacroParameterTextField(ObservableList<IMacro> lstMacro) {
		super(lstMacro);
		getStyleClass().add("macro-parameter-text-field");
		setPrefColumnCount(12);
	}
}
