/*
 * A brand combo box whose selection is also exposed as a brand name, and the two are kept in sync
 * both ways. Choosing a value sets selectedName, and setting selectedName selects the first item
 * with that name. A name with no matching item produces a temporary placeholder brand, so the
 * selection survives until real data arrives. addItem later puts the real brand of that name in
 * the placeholder's slot. An optional filter rejects items on add and prunes the existing items
 * when it is set.
 */
package se.obmevo.corbit.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;

import se.obmevo.corbit.common.obmevoDisplayAds.ObmevoDisplayAdsConfig.Brand;
import se.obmevo.fx.BListCell;

public class ObmevoDisplayAdsBrandComboBox extends BPlusComboBox<Brand> {
	private StringProperty mpropSelectedName;
	private Predicate<Brand> mfilter;

	public ObmevoDisplayAdsBrandComboBox() {
		super();

		valueProperty().addListener((ObservableValue<? extends Brand> o, Brand oldV, Brand newV) -> {
			// A null value maps to "". The equality check stops the name listener from running
			// again when the name already matches.
			String strName = newV == null ? "" : newV.getName();

			if (!selectedNameProperty().get().equals(strName))
				selectedNameProperty().set(strName);
		});
	}

	@Override
	public void addItem(Brand mod) {
		if (!filter(mod))
			return;

		int iIndex = -1;
		int iM = getItems().size();

		for (int i = 0; i < iM; i++) {
			// Only temporary items are replaced, matched by name. For example, with items [X,
			// temporary "Acme"], adding a real "Acme" removes index 1 and inserts the new item at
			// 1, so order is kept. The break follows the removal, so the loop never reads the
			// shortened list.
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
		// The name is read before clearing, so a non-blank selection survives as a temporary item
		// once the list is empty.
		String strSelected = getSelectedName();

		getItems().clear();

		if ((strSelected != null) && !strSelected.isBlank())
			createAndAddTempData(strSelected);
	}

	private void createAndAddTempData(String str) {
		Brand data = new Brand(str);

		data.setTemporary(true);
		getItems().add(data);

		System.out.println("  - added temporary brand: " + str);

		// setValue runs the value listener, but the name already matches, so the name property
		// does not change again.
		setValue(data);
	}

	private boolean filter(Brand mod) {
		if ((mfilter != null) && !mfilter.test(mod))
			return (false);

		return (true);
	}

	public String getSelectedName() {
		return (selectedNameProperty().get());
	}

	@Override
	public String itemToString(Brand item) {
		return (item == null ? "" : item.getName());
	}

	public StringProperty selectedNameProperty() {
		if (mpropSelectedName == null) {
			mpropSelectedName = new SimpleStringProperty(this, "selected name", "");
			mpropSelectedName.addListener((ObservableValue<? extends String> o, String oldV, String newV) -> {
				boolean fSet = false;

				for (Brand data : getItems()) {
					if (data.getName().equals(newV)) {
						setValue(data);

						fSet = true;

						break;
					}
				}

				if (!fSet) {
					// If nothing matched, a blank name clears the selection and any other name
					// gets a placeholder.
					if (newV.isBlank())
						getSelectionModel().clearSelection();
					else
						createAndAddTempData(newV);
				}
			});
		}

		return (mpropSelectedName);
	}

	public void setFilter(Predicate<Brand> filter) {
			mfilter = filter;

			List<Brand> lstRemove = new ArrayList<>();

			// Rejected items are collected first and removed after the loop, so the list is not
			// changed while it is being iterated.
			for (Brand mod : getItems()) {
				if (!filter(mod))
					lstRemove.add(mod);
			}

			getItems().removeAll(lstRemove);
		}

	public void setSelectedName(String strName) {
		selectedNameProperty().set(strName);
	}

	@Override
	protected void updateItemImpl(BListCell<Brand> cell, Brand item, boolean empty) {
		super.updateItemImpl(cell, item, empty);

		if (!empty) {
			cell.setText(item.getName());
		}
	}
}
