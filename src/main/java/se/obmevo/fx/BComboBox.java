package se.obmevo.fx;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.ComboBox;

/**
 * Combo box whose list and button cells are rendered by updateItemImpl; the button cell shows the
 * cellLeft text (e.g. "DCT") before the value.
 */
public class BComboBox<T> extends ComboBox<T> {
	private StringProperty mpropCellLeft;

	public BComboBox() {
		getStyleClass().add("b-combo-box");
		setCellFactory((view) -> new BListCell<T>(this, false));
		BListCell<T> cellButton = new BListCell<T>(this, true);
		setButtonCell(cellButton);
		cellLeftProperty().addListener((o, oldV, newV) -> updateCell(cellButton, cellButton.getItem(), cellButton.isEmpty()));
	}

	public StringProperty cellLeftProperty() {
		if (mpropCellLeft == null)
			mpropCellLeft = new SimpleStringProperty(this, "cell left", "");
		return mpropCellLeft;
	}

	/** Renders one cell: the item's text, after the cellLeft label in the button cell. */
	protected void updateItemImpl(BListCell<T> cell, T item, boolean empty) {
		cell.setText(empty || item == null ? null : item.toString());
		cell.setGraphic(empty || item == null ? null : cell.getLabel());
	}

	void updateCell(BListCell<T> cell, T item, boolean empty) {
		updateItemImpl(cell, item, empty);
		if (cell.isButtonCell() && (empty || item == null))
			cell.setText(getPromptText());
	}
}
