/*
 * Adds a browse icon on the right. On a click, it hands the field's window, the browse title and
 * the field itself to FXFileUtil, choosing a file or a folder dialog by the flag set with
 * setFileSelector.
 */
package se.obmevo.fx.control;

import javafx.scene.Cursor;
import javafx.scene.layout.StackPane;

import org.controlsfx.control.textfield.CustomTextField;

import se.obmevo.fx.LFXUtil;
import se.obmevo.fx.util.FXFileUtil;

/**
 * Text field for a path with a button that chooses a folder (or, as file selector, a file).
 */
public class BrowseTextField extends CustomTextField {
	private final String mstrBrowseTitle;
	private boolean mfFileSelector;

	public BrowseTextField(String strBrowseTitle) {
		mstrBrowseTitle = strBrowseTitle;
		getStyleClass().add("browse-text-field");
		setRight(createBrowseButton());
	}

	private StackPane createBrowseButton() {
		StackPane pnl = LFXUtil.createCircleIconPane(16, "browse");
		pnl.setCursor(Cursor.DEFAULT);
		// The icon is disabled while the field is disabled or read-only.
		pnl.disableProperty().bind(disabledProperty().or(editableProperty().not()));
		pnl.setOnMouseClicked((e) -> {
			// Without a scene there is no window to own the dialog, so the click does nothing.
			if (getScene() == null)
				return;
			// The flag is read on each click, so setFileSelector takes effect at once, also after
			// construction.
			if (mfFileSelector)
				FXFileUtil.browseOpenFile(getScene().getWindow(), mstrBrowseTitle, this);
			else
				FXFileUtil.browseForFolder(getScene().getWindow(), mstrBrowseTitle, this);
		});
		return pnl;
	}

	public void setFileSelector(boolean fFileSelector) {
		mfFileSelector = fFileSelector;
	}
}
