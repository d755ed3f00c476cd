package se.obmevo.fx.config;

/**
 * An integer setting; the range (iMin..iMax) is the one the server accepts.
 */
public class ConfigValueInt extends ConfigValue {

	public ConfigValueInt(String strID, int iMin, int iMax, int iPrefColCount) {
		super(ConfigValueType.INT, strID);
		prefColCountProperty().set(iPrefColCount);
	}
}
