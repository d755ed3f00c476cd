/*
 * Restricts the kind to WarningNotificationType; since isSame compares classes, a warning never
 * matches an error with equal text.
 */
package se.obmevo.corbit.common.notification;

/**
 * A system warning notification.
 */
public class FTWarning extends ASystemNotification
{
	public FTWarning(WarningNotificationType type, NotificationWhen when, String strMessage, Object objDetail)
	{
		super(type, when, strMessage, objDetail);
	}
}
