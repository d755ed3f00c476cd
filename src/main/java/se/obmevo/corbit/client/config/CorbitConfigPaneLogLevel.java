/*
 * Edits the server log level with a six-position slider instead of text. Positions 0 to 5 map
 * through the static table to OFF, SEVERE, WARNING, INFO, FINER and FINEST. The slider value
 * drives the tick labels, the warning row and getCurrentValue. isDirty and updateValueFromServer
 * compare levels by integer value against the manager's logLevel setting, with ALL read as FINEST.
 */
package se.obmevo.corbit.client.config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javafx.beans.binding.Bindings;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import se.obmevo.corbit.client.manager.ClientServerConfigurationManager;
import se.obmevo.fx.config.ConfigValue;
import se.obmevo.util.TextUtil;

public class CorbitConfigPaneLogLevel extends ACorbitConfigPane {

	// Tick labels carry as many leading and trailing spaces as their tick index,
	// so fromString can map a label back to its slider position.
	private class LogLevelLabelConverter extends StringConverter<Double> {

		private static final String mstrSpace = " ";

		/**
		 * @see javafx.util.StringConverter#fromString(java.lang.String)
		 */
		@Override
		public Double fromString(String s) {
			// The longest suffix is tested first, because a label ending in five spaces also ends
			// in four. For example, position 2 renders as two spaces, the warning text and two
			// spaces, which fails the three-space test and returns 2.0.
			if (s.endsWith(mstrSpace + mstrSpace + mstrSpace + mstrSpace + mstrSpace)) {
				return Double.valueOf(5.0);
			} else if (s.endsWith(mstrSpace + mstrSpace + mstrSpace + mstrSpace)) {
				return Double.valueOf(4.0);
			} else if (s.endsWith(mstrSpace + mstrSpace + mstrSpace)) {
				return Double.valueOf(3.0);
			} else if (s.endsWith(mstrSpace + mstrSpace)) {
				return Double.valueOf(2.0);
			} else if (s.endsWith(" ")) {
				return Double.valueOf(1.0);
			}
			return Double.valueOf(0.0);
		}

		/**
		 * @see javafx.util.StringConverter#toString(java.lang.Object)
		 */
		@Override
		public String toString(Double n) {
			// Thresholds halfway between ticks round n to the nearest position; values at or above
			// 5.5, and NaN, fall through to the off label.
			if (n < 0.5) {
				return TextUtil.get("logLevel.off");
			} else if (n < 1.5) {
				return new StringBuilder(mstrSpace).append(TextUtil.get("logLevel.severe")).append(mstrSpace).toString();
			} else if (n < 2.5) {
				StringBuilder builder = new StringBuilder(mstrSpace + mstrSpace);
				builder.append(TextUtil.get("logLevel.warning")).append(mstrSpace);
				builder.append(mstrSpace);
				return builder.toString();
			} else if (n < 3.5) {
				return new StringBuilder(mstrSpace + mstrSpace + mstrSpace).append(TextUtil.get("logLevel.info")).append(mstrSpace).append(mstrSpace).append(mstrSpace).toString();
			} else if (n < 4.5) {
				return new StringBuilder(mstrSpace + mstrSpace + mstrSpace + mstrSpace).append(TextUtil.get("logLevel.finer")).append(mstrSpace).append(mstrSpace).append(mstrSpace).append(mstrSpace).toString();
			} else if (n < 5.5) {
				// Position 5 uses the logLevel.all text although the table stores FINEST there,
				// which matches getValueServerLogLevel reading ALL as FINEST.
				return new StringBuilder(mstrSpace + mstrSpace + mstrSpace + mstrSpace + mstrSpace).append(TextUtil.get("logLevel.all")).append(mstrSpace).append(mstrSpace).append(mstrSpace).append(mstrSpace).append(mstrSpace).toString();
			}
			return TextUtil.get("logLevel.off");
		}

	}

	private Slider mslider;
	private HBox mpnlWarning;

	private Label mlblWarning;

	public CorbitConfigPaneLogLevel(ConfigValue value) {
		super(value);
	}

	@Override
	protected void clearImpl() {
		// Position 0 is OFF in the table.
		getSlider().setValue(0.0);
	}

	@Override
	public CorbitConfigValueLogLevel getConfigValue() {
		return (CorbitConfigValueLogLevel) super.getConfigValue();
	}

	@Override
	protected String getCurrentValue() {
		// Needs an exact double match with a table key; a value between keys reports OFF.
		for (double d : mmapSliderLog.keySet()) {
			if (d == getSlider().getValue()) {
				return mmapSliderLog.get(d).getName();
			}
		}
		return Level.OFF.getName();
	}

	@Override
	protected Slider getInput() {
		return getSlider();
	}

	private Label getLabelWarning() {
		if (mlblWarning == null) {
			mlblWarning = new Label();
			mlblWarning.getStyleClass().add("warning-label");
			mlblWarning.setText(TextUtil.get("warning-logLevel"));
		}
		return mlblWarning;
	}

	@Override
	protected Pane getPaneMain() {
		if (mpnlMain == null) {
			// A VBox replaces the base HBox so the warning row sits under the slider.
			mpnlMain = new VBox();
			mpnlMain.getStyleClass().add("content");
			mpnlMain.getChildren().add(getInput());
			mpnlMain.getChildren().add(getPaneWarning());
		}
		return mpnlMain;
	}

	private HBox getPaneWarning() {
		if (mpnlWarning == null) {
			mpnlWarning = new HBox();
			mpnlWarning.setAlignment(Pos.CENTER_LEFT);
			mpnlWarning.getStyleClass().add("warning-container");
			mpnlWarning.getChildren().add(getLabelWarning());
			// Managed follows visible, so a hidden warning takes no layout space.
			mpnlWarning.managedProperty().bind(mpnlWarning.visibleProperty());
			mpnlWarning.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
				// Re-evaluated on each slider change: positions 3, 4 and 5 (INFO, FINER, FINEST)
				// show the warning, and positions 0 to 2 hide it.
				Level lvl = Level.parse(getCurrentValue());
				return Arrays.asList(Level.INFO, Level.FINE, Level.FINER, Level.FINEST, Level.ALL).contains(lvl);
			}, getSlider().valueProperty()));
		}
		return mpnlWarning;
	}

	private Slider getSlider() {
		if (mslider == null) {
			mslider = new Slider();
			mslider.setMin(0.0);
			mslider.setMax(5.0);
			mslider.setMinorTickCount(0);
			mslider.setMajorTickUnit(1.0);
			mslider.setSnapToTicks(true);
			mslider.setShowTickLabels(true);
			mslider.setShowTickMarks(true);
			mslider.setLabelFormatter(new LogLevelLabelConverter());
			mslider.valueProperty().addListener(getInvalidationListener());
			mslider.setMinWidth(600.0);
			GridPane.setFillWidth(mslider, true);
		}
		return mslider;
	}

	public Level getValueServerLogLevel() {
		String str = ClientServerConfigurationManager.valueProperty("logLevel").get();
		// Stays OFF when the setting is missing (str.equals throws) or names no level (Level.parse
		// throws), since both exceptions are swallowed. ALL becomes FINEST because the table has
		// no ALL entry.
		Level level = Level.OFF;
		try {
			if (str.equals(Level.ALL.getName())) {
				level = Level.FINEST;
			} else {
				level = Level.parse(str);
			}
		} catch (Exception e) {

		}
		return level;
	}

	@Override
	public boolean isDirty() {
		int iServer = getValueServerLogLevel().intValue();
		int iThis = iServer;
		try {
			// If the slider sits off a table key, get returns null and the call throws. iThis then
			// keeps the server value, so the pane reports clean.
			iThis = mmapSliderLog.get(getSlider().getValue()).intValue();
		} catch (Exception e) {

		}
		if (iServer != iThis) {
			return true;
		}
		return false;
	}

	@Override
	protected void updateValueFromServer() {
		getInvalidationListener().setEnabled(false);
		// Steps the slider through the table keys until one matches the server level by intValue.
		// HashMap order is unspecified, so when nothing matches (for example server FINE, 500) the
		// slider stays on whichever key came last.
		for (double d : mmapSliderLog.keySet()) {
			getSlider().setValue(d);
			if (mmapSliderLog.get(d).intValue() == getValueServerLogLevel().intValue()) {
				break;
			}
		}
		getInvalidationListener().setEnabled(true);
	}

	private static Map<Double, Level> mmapSliderLog = new HashMap<>();

	static {
		mmapSliderLog.put(0.0, Level.OFF);
		mmapSliderLog.put(1.0, Level.SEVERE);
		mmapSliderLog.put(2.0, Level.WARNING);
		mmapSliderLog.put(3.0, Level.INFO);
		mmapSliderLog.put(4.0, Level.FINER);
		mmapSliderLog.put(5.0, Level.FINEST);
	}
}
