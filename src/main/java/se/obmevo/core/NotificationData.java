package se.obmevo.core;

import java.util.UUID;

/**
 * A notification: its type, where it comes from, its text and a unique ID.
 */
public class NotificationData {
	private final NotificationType mtype;
	private final String mstrSource;
	private final String mstrText;
	private final String mstrUID;

	/**
	 * A null UID gets a new one.
	 */
	public NotificationData(NotificationType type, String strSource, String strText, String strUID) {
		mtype = type;
		mstrSource = strSource;
		mstrText = strText;
		mstrUID = strUID == null ? UUID.randomUUID().toString() : strUID;
	}

	public String getSource() {
		return mstrSource;
	}

	public String getText() {
		return mstrText;
	}

	public NotificationType getType() {
		return mtype;
	}

	public String getUID() {
		return mstrUID;
	}
}
