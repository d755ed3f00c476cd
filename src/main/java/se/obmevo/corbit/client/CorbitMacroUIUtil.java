/*
 * Sets up the macro UI with a setup node that renders macro text through CorbitMacroUtil. It also
 * fills the MacroUIUtil text properties with localized strings from TextUtil. Those properties are
 * reached statically, so each construction sets the labels for every MacroUIUtil user and not just
 * for this instance.
 */
package se.obmevo.corbit.client;

import java.text.ParseException;

import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.fx.macro.MacroSetupNode;
import se.obmevo.fx.skin.MacroUIUtil;
import se.obmevo.util.TextUtil;

public class CorbitMacroUIUtil extends MacroUIUtil {
	
	public CorbitMacroUIUtil() {
		
		super(new CorbitMacroSetupNode());
		MacroUIUtil.macroPopOverTitleProperty().set(TextUtil.get("macroPopupTitle"));
		MacroUIUtil.macroSetupTextCopyProperty().set(TextUtil.get("copy"));
		MacroUIUtil.macroSetupTextUseProperty().set(TextUtil.get("use"));
		MacroUIUtil.macroSetupTextUseAllProperty().set(TextUtil.get("useAll"));
		MacroUIUtil.textContextMenuAddMacroProperty().set(TextUtil.get("contextMenu-addMacro"));
		MacroUIUtil.textContextMenuCopyProperty().set(TextUtil.get("contextMenu-copy"));
		MacroUIUtil.textContextMenuCutProperty().set(TextUtil.get("contextMenu-cut"));
		MacroUIUtil.textContextMenuDeleteProperty().set(TextUtil.get("contextMenu-delete"));
		MacroUIUtil.textContextMenuPasteProperty().set(TextUtil.get("contextMenu-paste"));
		MacroUIUtil.textContextMenuRedoProperty().set(TextUtil.get("contextMenu-redo"));
		MacroUIUtil.textContextMenuSelectAllProperty().set(TextUtil.get("contextMenu-selectAll"));
		MacroUIUtil.textContextMenuUndoProperty().set(TextUtil.get("contextMenu-undo"));
	}
	
	public static class CorbitMacroSetupNode extends MacroSetupNode {
		
		/**
		 * Macro text is rendered with both extra arguments of renderMacroString passed as null. A
		 * ParseException reaches the caller.
		 */
		protected String parseMacroText (String strMacro) throws ParseException {
			
			return CorbitMacroUtil.renderMacroString(strMacro, null, null);
		}
	}
}
