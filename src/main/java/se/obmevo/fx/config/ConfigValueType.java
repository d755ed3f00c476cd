package se.obmevo.fx.config;

/**
 * Kind of a setting's value.
 */
public enum ConfigValueType {
	STRING, INT, CUSTOM
}
