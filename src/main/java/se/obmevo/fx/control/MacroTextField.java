package se.obmevo.fx.control;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.controlsfx.control.textfield.CustomTextField;

import se.obmevo.fx.skin.MacroUIUtil;
import se.obmevo.macro.IMacro;

/**
 * Text field whose context menu inserts macros (of its own list, filled from the given one).
 */
public class MacroTextField extends CustomTextField implements MacroTextInput {
	private final ObservableList<IMacro> mlstMacro = FXCollections.observableArrayList();

	public MacroTextField(ObservableList<IMacro> lstMacro) {
		getStyleClass().add("macro-text-field");
		if (lstMacro != null)
			mlstMacro.setAll(lstMacro);
		setContextMenu(MacroUIUtil.createContextMenu(this, mlstMacro));
	}

	@Override
	public ObservableList<IMacro> getAvailableMacros() {
		return mlstMacro;
	}
}
