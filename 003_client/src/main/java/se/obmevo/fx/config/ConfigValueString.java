package se.obmevo.fx.config;

/**
 * A text setting; a compulsory one may not be empty.
 */
public class ConfigValueString extends ConfigValue {
	private final boolean mfCompulsory;

	public ConfigValueString(String strID, boolean fCompulsory) {
		super(ConfigValueType.STRING, strID);
		mfCompulsory = fCompulsory;
	}

	public ConfigValueString(String strID, boolean fCompulsory, int iPrefColCount) {
		this(strID, fCompulsory);
		prefColCountProperty().set(iPrefColCount);
	}

	public boolean isCompulsory() {
		return mfCompulsory;
	}
}
