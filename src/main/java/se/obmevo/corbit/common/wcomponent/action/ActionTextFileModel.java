/*
 * Stores a text file action's content, encoding and append flag as string model properties, with
 * the boolean kept as the strings true and false.
 */
package se.obmevo.corbit.common.wcomponent.action;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.CorbitConstants;

/**
 * Text file action: writes (or appends) a text, macros rendered, to the destination file.
 */
public class ActionTextFileModel extends AWorkflowActionModel {
	private static final long serialVersionUID = 1L;

	// Property persist names

	public static final String P_APPEND_TEXT = "appendText";
	public static final String P_TEXT_CONTENT = "textContent";
	public static final String P_TEXT_ENCODING = "textEncoding";

	@Override
	public String getClassID() {
		return CorbitConstants.WCMP_ACTION_TEXT_FILE;
	}

	public String getTextContent() {
		return getModelProperty(P_TEXT_CONTENT, "");
	}

	public String getTextEncoding() {
		// Falls back to UTF-8 when no encoding is stored.
		return getModelProperty(P_TEXT_ENCODING, "UTF-8");
	}

	public boolean isAppendText() {
		// Only the exact string true counts, so any other stored text, such as TRUE, reads as not
		// appending.
		return "true".equals(getModelProperty(P_APPEND_TEXT, "false"));
	}

	public void setAppendText(boolean f) {
		// Writes the same strings that isAppendText compares against.
		setModelProperty(P_APPEND_TEXT, f ? "true" : "false", false);
	}

	public void setTextContent(String str) {
		setModelProperty(P_TEXT_CONTENT, str, false);
	}

	public void setTextEncoding(String str) {
		setModelProperty(P_TEXT_ENCODING, str, false);
	}
}
