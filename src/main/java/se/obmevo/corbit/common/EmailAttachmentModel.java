package se.obmevo.corbit.common;

import se.obmevo.core.APropertyModel;

/**
 * An extra file attached to the mails of the email action, with an optional new name.
 */
public class EmailAttachmentModel extends APropertyModel {
	private static final long serialVersionUID = 1L;

	// Property persist names

	public static final String P_PATH = "path";
	public static final String P_RENAME = "rename";

	public String getPath() {
		return getModelProperty(P_PATH, "");
	}

	public String getRename() {
		return getModelProperty(P_RENAME, "");
	}

	public void setPath(String str) {
		setModelProperty(P_PATH, str, false);
	}

	public void setRename(String str) {
		setModelProperty(P_RENAME, str, false);
	}
}
