package se.obmevo.fx.config;

/**
 * An integer setting within a range.
 */
public class ConfigValueInt extends ConfigValue {
	private final int miMin;
	private final int miMax;

	public ConfigValueInt(String strID, int iMin, int iMax, int iPrefColCount) {
		super(ConfigValueType.INT, strID);
		miMin = iMin;
		miMax = iMax;
		prefColCountProperty().set(iPrefColCount);
	}

	public int getMax() {
		return miMax;
	}

	public int getMin() {
		return miMin;
	}
}
