package se.obmevo.core;

/**
 * Kinds of notifications shown to the user.
 */
public enum NotificationType {
	CUSTOM,
	SUCCESS,
	WARNING,
	ERROR,
	APPLICATION_ERROR,
	CLASSLOAD_CONFIGURATION,
	DATABASE_DRIVER_NOT_LOADED
}
