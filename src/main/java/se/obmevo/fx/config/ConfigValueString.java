package se.obmevo.fx.config;

/**
 * A text setting; a compulsory one is not to be left empty.
 */
public class ConfigValueString extends ConfigValue {

	public ConfigValueString(String strID, boolean fCompulsory) {
		super(ConfigValueType.STRING, strID);
	}

	public ConfigValueString(String strID, boolean fCompulsory, int iPrefColCount) {
		this(strID, fCompulsory);
		prefColCountProperty().set(iPrefColCount);
	}
}
