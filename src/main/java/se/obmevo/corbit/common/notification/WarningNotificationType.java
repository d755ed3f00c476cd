package se.obmevo.corbit.common.notification;

/**
 * Kinds of system warning notifications.
 */
public enum WarningNotificationType
{
	DATABASE_DRIVER_NOT_LOADED
}
