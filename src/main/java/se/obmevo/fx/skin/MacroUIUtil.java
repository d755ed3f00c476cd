/*
 * Holds one macro setup node and one pop-over shared by all text inputs, plus the labels of the
 * edit menu and setup buttons as static properties. createContextMenu builds a text input's edit
 * menu, whose add-macro entry calls showMacroPopOver. That call points the shared setup node's
 * handlers at the current input and shows the pop-over under it. Items and buttons bind to the
 * properties, so setting a property relabels them all.
 */
package se.obmevo.fx.skin;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextInputControl;

import org.controlsfx.control.PopOver;

import se.obmevo.fx.macro.MacroSetupNode;
import se.obmevo.macro.IMacro;

/**
 * The texts of the macro inputs and the shared macro setup node (set by the program when it makes
 * its MacroUIUtil); makes the context menu and macro pop-over of a text input.
 */
public class MacroUIUtil {
	private static MacroSetupNode mnodeSetup;
	private static PopOver mpop;
	/**
	 * Default English labels; the public property getters below let the program set others.
	 */
	private static final StringProperty mpropPopOverTitle = new SimpleStringProperty("Macro");
	private static final StringProperty mpropSetupCopy = new SimpleStringProperty("Copy");
	private static final StringProperty mpropSetupUse = new SimpleStringProperty("Use");
	private static final StringProperty mpropSetupUseAll = new SimpleStringProperty("Use all");
	private static final StringProperty mpropMenuAddMacro = new SimpleStringProperty("Add macro\u2026");
	private static final StringProperty mpropMenuCopy = new SimpleStringProperty("Copy");
	private static final StringProperty mpropMenuCut = new SimpleStringProperty("Cut");
	private static final StringProperty mpropMenuDelete = new SimpleStringProperty("Delete");
	private static final StringProperty mpropMenuPaste = new SimpleStringProperty("Paste");
	private static final StringProperty mpropMenuRedo = new SimpleStringProperty("Redo");
	private static final StringProperty mpropMenuSelectAll = new SimpleStringProperty("Select all");
	private static final StringProperty mpropMenuUndo = new SimpleStringProperty("Undo");

	public MacroUIUtil(MacroSetupNode node) {
		mnodeSetup = node;
		// Dropped so that the next showMacroPopOver builds a pop-over around the new node.
		mpop = null;
	}

	private static MacroSetupNode getMacroSetupNode() {
		// Without a constructed instance, a default setup node is made on first use.
		if (mnodeSetup == null)
			mnodeSetup = new MacroSetupNode();
		return mnodeSetup;
	}

	/** Edit menu of a text input with "add macro" (when macros are given). */
	public static ContextMenu createContextMenu(TextInputControl tf, ObservableList<IMacro> lstMacro) {
		ContextMenu menu = new ContextMenu();
		// Each label is bound to its property; Delete replaces the selection with an empty string.
		menu.getItems().addAll(item(mpropMenuUndo, tf::undo), item(mpropMenuRedo, tf::redo), new SeparatorMenuItem(), item(mpropMenuCut, tf::cut),
				item(mpropMenuCopy, tf::copy), item(mpropMenuPaste, tf::paste), item(mpropMenuDelete, () -> tf.replaceSelection("")), new SeparatorMenuItem(),
				item(mpropMenuSelectAll, tf::selectAll));
		if (lstMacro != null) {
			MenuItem itemMacro = item(mpropMenuAddMacro, () -> showMacroPopOver(tf, lstMacro));
			// Disabled while the input isn't editable.
			itemMacro.disableProperty().bind(tf.editableProperty().not());
			menu.getItems().addAll(new SeparatorMenuItem(), itemMacro);
		}
		return menu;
	}

	private static MenuItem item(StringProperty propText, Runnable run) {
		MenuItem item = new MenuItem();
		item.textProperty().bind(propText);
		item.setOnAction((e) -> run.run());
		return item;
	}

	/** Shows the macro setup beside the input; "use" inserts the macro at the caret, "use all" replaces the text. */
	public static void showMacroPopOver(TextInputControl tf, ObservableList<IMacro> lstMacro) {
		// Without a window the input has no screen position to place the pop-over at, so nothing
		// is shown.
		if (tf.getScene() == null || tf.getScene().getWindow() == null)
			return;
		// Made once and reused; auto-hide closes it when the user clicks elsewhere.
		if (mpop == null) {
			mpop = new PopOver(getMacroSetupNode());
			mpop.titleProperty().bind(mpropPopOverTitle);
			mpop.setHeaderAlwaysVisible(true);
			mpop.setDetachable(false);
			mpop.setAutoHide(true);
		}
		// Handlers are set anew on each show, so they act on this input. Use replaces the
		// selection, inserting at the caret when nothing is selected, and Use all replaces the
		// whole text; both then hide the pop-over.
		getMacroSetupNode().setMacros(lstMacro, (str) -> {
			tf.replaceSelection(str);
			mpop.hide();
		}, (str) -> {
			tf.setText(str);
			mpop.hide();
		});
		// Anchored at the middle of the input's bottom edge: a field at screen X 100, 200 wide,
		// with its bottom at 50, anchors at (200, 50).
		Bounds bounds = tf.localToScreen(tf.getBoundsInLocal());
		mpop.show(tf, bounds.getMinX() + bounds.getWidth() / 2, bounds.getMaxY());
	}

	public static StringProperty macroPopOverTitleProperty() {
		return mpropPopOverTitle;
	}

	public static StringProperty macroSetupTextCopyProperty() {
		return mpropSetupCopy;
	}

	public static StringProperty macroSetupTextUseAllProperty() {
		return mpropSetupUseAll;
	}

	public static StringProperty macroSetupTextUseProperty() {
		return mpropSetupUse;
	}

	public static StringProperty textContextMenuAddMacroProperty() {
		return mpropMenuAddMacro;
	}

	public static StringProperty textContextMenuCopyProperty() {
		return mpropMenuCopy;
	}

	public static StringProperty textContextMenuCutProperty() {
		return mpropMenuCut;
	}

	public static StringProperty textContextMenuDeleteProperty() {
		return mpropMenuDelete;
	}

	public static StringProperty textContextMenuPasteProperty() {
		return mpropMenuPaste;
	}

	public static StringProperty textContextMenuRedoProperty() {
		return mpropMenuRedo;
	}

	public static StringProperty textContextMenuSelectAllProperty() {
		return mpropMenuSelectAll;
	}

	public static StringProperty textContextMenuUndoProperty() {
		return mpropMenuUndo;
	}
}
