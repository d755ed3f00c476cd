/*
 * Gives a DynamicRowList row an index property and a content pane that subclasses fill with
 * inputs, laid out in one row eight pixels apart and aligned on their baselines.
 */
package se.obmevo.fx;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;

/**
 * A row of a DynamicRowList whose inputs sit side by side in its content pane.
 */
public abstract class ARow extends AChangePane implements IRowItem {
	private IntegerProperty mpropIndex;
	private HBox mpnlContent;

	public ARow() {
		getStyleClass().add("row");
		getChildren().add(getPaneContent());
	}

	@Override
	public int getIndex() {
		return indexProperty().get();
	}

	@Override
	public IntegerProperty indexProperty() {
		// Made on first use; the index reads zero until the list sets it.
		if (mpropIndex == null)
			mpropIndex = new SimpleIntegerProperty(this, "index");
		return mpropIndex;
	}

	public HBox getPaneContent() {
		if (mpnlContent == null) {
			mpnlContent = new HBox(8);
			mpnlContent.setAlignment(Pos.BASELINE_LEFT);
		}
		return mpnlContent;
	}
}
