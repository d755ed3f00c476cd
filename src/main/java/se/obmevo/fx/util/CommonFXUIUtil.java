package se.obmevo.fx.util;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

import org.controlsfx.control.ToggleSwitch;

/**
 * Aligns labels of one pane: every region bound to the same group gets the widest preferred width
 * of the group as its minimum width.
 */
public class CommonFXUIUtil {
	private static final Map<String, DoubleProperty> mmapGroupWidth = new HashMap<>();

	private static DoubleProperty groupWidth(String strGroup) {
		return mmapGroupWidth.computeIfAbsent(strGroup, (k) -> new SimpleDoubleProperty(0));
	}

	public static void bindWidth(Region rgn, String strGroup) {
		DoubleProperty prop = groupWidth(strGroup);
		rgn.widthProperty().addListener((o, oldV, newV) -> {
			double d = rgn.prefWidth(-1);
			if (d > prop.get())
				prop.set(d);
		});
		rgn.minWidthProperty().bind(Bindings.max(prop, Region.USE_PREF_SIZE));
	}

	/** The switch's text moves to a label aligned with the group; the switch sits after it. */
	public static HBox createToggleContainer(ToggleSwitch toggle, String strGroup) {
		Label lbl = new Label();
		lbl.textProperty().bind(toggle.textProperty());
		lbl.tooltipProperty().bind(toggle.tooltipProperty());
		lbl.disableProperty().bind(toggle.disableProperty());
		lbl.setOnMouseClicked((e) -> {
			if (!toggle.isDisabled())
				toggle.setSelected(!toggle.isSelected());
		});
		lbl.getStyleClass().add("toggle-label");
		bindWidth(lbl, strGroup);
		toggle.getStyleClass().add("toggle-without-text");
		toggle.setMaxWidth(Region.USE_PREF_SIZE);
		HBox pnl = new HBox(8, lbl, toggle);
		pnl.setAlignment(Pos.CENTER_LEFT);
		pnl.visibleProperty().bind(toggle.visibleProperty());
		pnl.managedProperty().bind(toggle.managedProperty());
		HBox.setHgrow(lbl, Priority.NEVER);
		return pnl;
	}
}
