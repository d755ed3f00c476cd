package se.obmevo.fx;

import javafx.scene.control.Label;
import javafx.scene.control.ListCell;

/**
 * List cell whose rendering is delegated to a BComboBox (or done by a subclass). A combo box's
 * button cell has a label showing the combo's cellLeft text, to be put before the value.
 */
public class BListCell<T> extends ListCell<T> {
	private final BComboBox<T> mcombo;
	private Label mlbl;

	public BListCell() {
		this(null, false);
	}

	public BListCell(BComboBox<T> combo, boolean fButtonCell) {
		mcombo = combo;
		if (combo != null && fButtonCell) {
			mlbl = new Label();
			mlbl.getStyleClass().add("cell-left");
			mlbl.textProperty().bind(combo.cellLeftProperty());
		}
	}

	/** The cellLeft label of a button cell; null for other cells or while the text is empty. */
	public Label getLabel() {
		return mlbl == null || mlbl.getText() == null || mlbl.getText().isEmpty() ? null : mlbl;
	}

	boolean isButtonCell() {
		return mlbl != null;
	}

	@Override
	protected void updateItem(T item, boolean empty) {
		super.updateItem(item, empty);
		if (mcombo != null)
			mcombo.updateCell(this, item, empty);
		else {
			setText(empty || item == null ? null : item.toString());
			setGraphic(null);
		}
	}
}
