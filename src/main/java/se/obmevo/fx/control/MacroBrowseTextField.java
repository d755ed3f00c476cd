/*
 * Puts a browse icon on the right of a macro text field. It works like BrowseTextField, but the
 * dialog title is the prompt text read at click time.
 */
package se.obmevo.fx.control;

import javafx.collections.ObservableList;
import javafx.scene.Cursor;
import javafx.scene.layout.StackPane;

import se.obmevo.fx.LFXUtil;
import se.obmevo.fx.util.FXFileUtil;
import se.obmevo.macro.IMacro;

/**
 * Macro text field for a path with a button that chooses a folder (or, as file selector, a file).
 */
public class MacroBrowseTextField extends MacroTextField {
	private boolean mfFileSelector;

	public MacroBrowseTextField(ObservableList<IMacro> lstMacro) {
		super(lstMacro);
		getStyleClass().add("macro-browse-text-field");
		StackPane pnl = LFXUtil.createCircleIconPane(16, "browse");
		pnl.setCursor(Cursor.DEFAULT);
		// The icon is disabled while the field is disabled or read-only.
		pnl.disableProperty().bind(disabledProperty().or(editableProperty().not()));
		pnl.setOnMouseClicked((e) -> {
			// Without a scene there is no window to own the dialog, so the click does nothing.
			if (getScene() == null)
				return;
			// The flag is read per click, so a later setFileSelector call applies to the next
			// click.
			if (mfFileSelector)
				FXFileUtil.browseOpenFile(getScene().getWindow(), getPromptText(), this);
			else
				FXFileUtil.browseForFolder(getScene().getWindow(), getPromptText(), this);
		});
		setRight(pnl);
	}

	public void setFileSelector(boolean fFileSelector) {
		mfFileSelector = fFileSelector;
	}
}
