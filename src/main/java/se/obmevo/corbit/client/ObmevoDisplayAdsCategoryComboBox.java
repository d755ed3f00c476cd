/*
 * A category combo box whose selection is also exposed as a database ID, kept in sync both ways,
 * where -1 means no selection. Choosing a value sets selectedID, and setting selectedID selects
 * the first item with that ID. An unmatched non-negative ID gets a temporary placeholder category,
 * which addItem replaces in place when a real category with that ID arrives. Items are matched
 * through itemToString, which is the ID as text. An optional filter rejects items on add and
 * prunes the existing items when it is set.
 */
package se.obmevo.corbit.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ObservableValue;

import se.obmevo.corbit.common.obmevoDisplayAds.ObmevoDisplayAdsConfig.Category;
import se.obmevo.fx.BListCell;

public class ObmevoDisplayAdsCategoryComboBox extends BPlusComboBox<Category> {
	private IntegerProperty mpropSelectedID;
	private Predicate<Category> mfilter;

	public ObmevoDisplayAdsCategoryComboBox() {
		super();

		valueProperty().addListener((ObservableValue<? extends Category> o, Category oldV, Category newV) -> {
			// A null value maps to -1, the "none" ID. The inequality check stops the ID listener
			// from running again when the ID already matches.
			int iID = newV == null ? -1 : newV.getDatabaseID();

			if (selectedIDProperty().get() != iID) {
				selectedIDProperty().set(iID);
			}
		});
	}

	@Override
	public void addItem(Category mod) {
		if (!filter(mod))
			return;

		int iIndex = -1;
		int iM = getItems().size();

		for (int i = 0; i < iM; i++) {
			// A temporary item is replaced when its ID text matches. For example, a placeholder
			// for 42 is swapped at the same index for the real category with ID 42.
			if (getItems().get(i).isTemporary() && itemToString(mod).equals(itemToString(getItems().get(i)))) {
				iIndex = i;

				getItems().remove(i);

				break;
			}
		}

		if (iIndex >= 0)
			getItems().add(iIndex, mod);
		else
			getItems().add(mod);
	}

	@Override
	public void clearItems() {
		int iSelectedID = getSelectedID();

		getItems().clear();

		// Only a non-negative selected ID is kept as a placeholder after clearing; -1 leaves the
		// list empty.
		if (iSelectedID >= 0)
			createAndAddTempData(iSelectedID);
	}

	private void createAndAddTempData(int iID) {
		// The placeholder's name is the ID in brackets, for example "[7]" for ID 7, and
		// updateItemImpl displays that until a real category takes its place.
		Category data = new Category(null, iID, "[" + iID + "]");

		data.setTemporary(true);
		getItems().add(data);

		setValue(data);
	}

	private boolean filter(Category mod) {
		if ((mfilter != null) && !mfilter.test(mod))
			return (false);

		return (true);
	}

	public int getSelectedID() {
		return (selectedIDProperty().get());
	}

	@Override
	public String itemToString(Category item) {
		// A null item gives "", and any other item gives its database ID in decimal.
		return ("" + (item == null ? "" : item.getDatabaseID()));
	}

	public IntegerProperty selectedIDProperty() {
		if (mpropSelectedID == null) {
			mpropSelectedID = new SimpleIntegerProperty(this, "selected ID", -1);
			mpropSelectedID.addListener((ObservableValue<? extends Number> o, Number oldV, Number newV) -> {
				boolean fSet = false;

				for (Category data : getItems()) {
					if (data.getDatabaseID() == newV.intValue()) {
						setValue(data);

						fSet = true;

						break;
					}
				}

				if (!fSet) {
					// If nothing matched, a negative ID clears the selection and a non-negative
					// one gets a placeholder.
					if (newV.intValue() < 0)
						getSelectionModel().clearSelection();
					else
						createAndAddTempData(newV.intValue());
				}
			});
		}

		return (mpropSelectedID);
	}

	public void setFilter(Predicate<Category> filter) {
		mfilter = filter;

		List<Category> lstRemove = new ArrayList<>();

		for (Category mod : getItems()) {
			if (!filter(mod))
				lstRemove.add(mod);
		}

		getItems().removeAll(lstRemove);
	}

	public void setSelectedID(int iID) {
		selectedIDProperty().set(iID);
	}

	@Override
	protected void updateItemImpl(BListCell<Category> cell, Category item, boolean empty) {
		super.updateItemImpl(cell, item, empty);

		if (!empty) {
			cell.setText(item.getName());
		}
	}
}
