package se.obmevo.fx.control;

import javafx.collections.ObservableList;

import se.obmevo.macro.IMacro;

/**
 * A text input that offers macros to insert.
 */
public interface MacroTextInput {
	public ObservableList<IMacro> getAvailableMacros();
}
