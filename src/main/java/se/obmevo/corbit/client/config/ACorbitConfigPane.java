/*
 * Base for a pane that edits one server configuration value inside a change-tracking pane. The
 * constructor stores the ConfigValue and builds the main pane, which asks the subclass for its
 * input control through getInput. It then calls the subclass's updateValueFromServer. Subclass
 * fields are not yet initialised during super(), so subclasses create their controls lazily in
 * getters. Subclasses compare their input with getServerValue in isDirty, and saveToBackend
 * collects changed values by config ID.
 */
package se.obmevo.corbit.client.config;

import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import se.obmevo.fx.AChangePane;
import se.obmevo.fx.config.ConfigValue;

public abstract class ACorbitConfigPane extends AChangePane {

	protected Pane mpnlMain;
	protected ObjectProperty<Node> mnodeRight;
	private ObjectProperty<ConfigValue> mpropValue;

	public ACorbitConfigPane(ConfigValue value) {
		configValueProperty().set(value);
		getStyleClass().add("config-pane");
		getChildren().add(getPaneMain());
		updateValueFromServer();
	}

	private ObjectProperty<ConfigValue> configValueProperty() {
		if (mpropValue == null) {
			mpropValue = new SimpleObjectProperty<ConfigValue>(this, "config value");
		}
		return mpropValue;
	}

	public ConfigValue getConfigValue() {
		return configValueProperty().get();
	}

	protected abstract String getCurrentValue();

	protected abstract Node getInput();

	protected Pane getPaneMain() {
		if (mpnlMain == null) {
			mpnlMain = new HBox();
			mpnlMain.getStyleClass().add("content");
			mpnlMain.getChildren().add(getInput());
		}
		return mpnlMain;
	}

	protected String getServerValue() {
		return getConfigValue().getValue();
	}

	@Override
	public abstract boolean isDirty();

    /**
     * Runs the inherited clear, then refills the input from the server value between
     * setSilent(true) and setSilent(false), so the pane ends up showing the stored value.
     */
    @Override
    public void reset() {
        clear();
        setSilent(true);
        updateValueFromServer();
        setSilent(false);
    }

	public ObjectProperty<Node> rightProperty() {
		if (mnodeRight == null) {
			mnodeRight = new SimpleObjectProperty<>(this, "right node");
			// Swapping the right node removes the previous node from the main pane and appends the
			// new one after the existing children; setting null only removes.
			mnodeRight.addListener((observable, oldV, newV) -> {
				if (oldV != null) {
					getPaneMain().getChildren().remove(oldV);
				}
				if (newV != null) {
					getPaneMain().getChildren().add(newV);
				}
			});
		}
		return mnodeRight;
	}

	public void saveToBackend(Map<String, String> mapIDValue) {
		String strServerValue = getServerValue();
		String strCurrentValue = getCurrentValue();
		// Only changed values are written, keyed by config ID; for example, server "8080" with
		// input "8081" puts ID→"8081", while equal strings leave the map untouched.
		if (!strCurrentValue.equals(strServerValue)) {
			mapIDValue.put(getConfigValue().getID(), strCurrentValue);
		}
	}

	public void setRight(Node node) {
		rightProperty().set(node);
	}

	protected abstract void updateValueFromServer();
}
