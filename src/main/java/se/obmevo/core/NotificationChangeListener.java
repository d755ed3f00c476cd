package se.obmevo.core;

import java.util.EventListener;
import java.util.List;

/**
 * Told when notifications are added to or removed from a NotificationHolder.
 */
public interface NotificationChangeListener extends EventListener {
	public void notificationsAdded(List<? extends NotificationData> lst);

	public void notificationsRemoved(List<? extends NotificationData> lst);
}
