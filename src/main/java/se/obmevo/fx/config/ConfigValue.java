package se.obmevo.fx.config;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A setting of the given kind: its ID, current and default value (as text), unit and the width of
 * its input.
 */
public class ConfigValue {
	private final String mstrID;
	private final StringProperty mpropValue = new SimpleStringProperty(this, "value", "");
	private final StringProperty mpropDefaultValue = new SimpleStringProperty(this, "default value", "");
	private final IntegerProperty mpropPrefColCount = new SimpleIntegerProperty(this, "pref col count", 20);
	private final StringProperty mpropUnit = new SimpleStringProperty(this, "unit", "");

	public ConfigValue(ConfigValueType type, String strID) {
		mstrID = strID;
	}

	public StringProperty defaultValueProperty() {
		return mpropDefaultValue;
	}

	public String getID() {
		return mstrID;
	}

	public String getValue() {
		return mpropValue.get();
	}

	public IntegerProperty prefColCountProperty() {
		return mpropPrefColCount;
	}

	/** Unit shown beside the value, e.g. "days". */
	public StringProperty unitProperty() {
		return mpropUnit;
	}

	public StringProperty valueProperty() {
		return mpropValue;
	}
}
