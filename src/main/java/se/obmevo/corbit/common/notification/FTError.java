/*
 * Restricts the kind to ErrorNotificationType; since isSame compares classes, an error never
 * matches a warning.
 */
package se.obmevo.corbit.common.notification;

/**
 * A system error notification.
 */
public class FTError extends ASystemNotification
{
	public FTError(ErrorNotificationType type, NotificationWhen when, String strMessage, Object objDetail)
	{
		super(type, when, strMessage, objDetail);
	}
}
