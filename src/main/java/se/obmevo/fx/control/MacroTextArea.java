package se.obmevo.fx.control;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TextArea;

import se.obmevo.fx.skin.MacroUIUtil;
import se.obmevo.macro.IMacro;

/**
 * Text area whose context menu inserts macros (of its own list, filled from the given one).
 */
public class MacroTextArea extends TextArea implements MacroTextInput {
	private final ObservableList<IMacro> mlstMacro = FXCollections.observableArrayList();

	public MacroTextArea(ObservableList<IMacro> lstMacro) {
		getStyleClass().add("macro-text-area");
		if (lstMacro != null)
			mlstMacro.setAll(lstMacro);
		setContextMenu(MacroUIUtil.createContextMenu(this, mlstMacro));
	}

	@Override
	public ObservableList<IMacro> getAvailableMacros() {
		return mlstMacro;
	}
}
