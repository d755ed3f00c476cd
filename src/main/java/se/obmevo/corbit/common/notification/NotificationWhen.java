package se.obmevo.corbit.common.notification;

/**
 * When a system notification arose.
 */
public enum NotificationWhen
{
	AT_STARTUP,
	AT_RUNTIME
}
