package se.obmevo.core;

import javafx.collections.ObservableList;

/**
 * Something that holds notifications and tells listeners of their changes.
 */
public interface NotificationHolder {
	public void addNotificationChangeListener(NotificationChangeListener listener);

	public ObservableList<NotificationData> notifications();

	public void removeNotificationChangeListener(NotificationChangeListener listener);
}
