package se.obmevo.corbit.common.notification;

/**
 * Kinds of system error notifications.
 */
public enum ErrorNotificationType
{
	APPLICATION_ERROR,
	CLASSLOAD_CONFIGURATION
}
