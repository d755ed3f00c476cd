/*
 * Keeps a combo box's items in step with a swappable observable data list, optionally headed by a
 * fixed "unknown" entry, and tracks the selection as a system ID rather than as an object. Setting
 * a data list copies its items and listens for later changes, which are replayed on the JavaFX
 * thread. Setting the ID, or replacing the list, calls showValue to find the matching item. When
 * no item has the requested ID yet, a placeholder flagged "tempData" is added and selected, and a
 * real item with that ID later takes its place. Item changes lock on the items list.
 */
package se.obmevo.corbit.client.cargo;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import java.util.ArrayList;
import java.util.List;

import se.obmevo.core.SystemData;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.util.TextUtil;

public abstract class ACargoDataComboBox<T extends SystemData> extends BComboBox<T> {

	/**
	 * Selected system ID, where -1 means none or the unknown entry; changing it runs showValue,
	 * and a value change writes back to it.
	 */
	private IntegerProperty mpropSelectedDataID;

	private ListChangeListener<T> mlistenerItem;
	private ObjectProperty<ObservableList<T>> mpropDataList;
	private BooleanProperty mpropLoading;
	private StringProperty mpropTitle;

	public ACargoDataComboBox() {
		super();

		init();

	}

	/**
	 * Should return a fresh instance, because showValue sets its ID and name to build a
	 * placeholder.
	 */
	protected abstract T createData();

	public ObjectProperty<ObservableList<T>> dataListProperty() {
		if (mpropDataList == null) {
			mpropDataList = new SimpleObjectProperty<>(this, "data list");
			mpropDataList.addListener((obs, oldV, newV) -> {

				// The ID is read before the items are rebuilt so the selection can be restored
				// afterwards: ID 7 stays selected if the new list also holds ID 7, or becomes a
				// "[7]" placeholder if it does not.
				synchronized (getItems()) {
					int iSelectedID = getSelectedDataID();

					if (oldV != null)
						oldV.removeListener(getListenerItem());
					// The unknown entry is kept at index 0 and flagged so showValue can choose it
					// for negative IDs; it is inserted only when index 0 is not already equal to
					// it.
					T dataT = getUnknownData();
					if (dataT != null) {
						dataT.setTempProperty("tempUnknownData", true);
						if (getItems().size() == 0 || !getItems().get(0).equals(getUnknownData()))
							getItems().add(0, getUnknownData());
					}

					// keep only the leading unknown entry, if any
					getItems().remove(dataT == null ? 0 : 1, getItems().size());
					// The listener is attached after the copy, so only later changes of the new
					// list are replayed by getListenerItem.
					if (newV != null) {
						for (T item : newV) {
							getItems().add(item);
						}
						newV.addListener(getListenerItem());

					}

					showValue(iSelectedID);
				}
			});

		}
		return mpropDataList;
	}

	/**
	 * Creates one listener lazily and reuses it, so the same instance can be removed from an old
	 * list and added to a new one.
	 */
	private ListChangeListener<T> getListenerItem() {
		if (mlistenerItem == null)
			mlistenerItem = new ListChangeListener<T>() {

				@Override
				public void onChanged(ListChangeListener.Change<? extends T> c) {
					// Copied now, since the change object is only valid during this call.
					List<Integer> lstFrom = new ArrayList<>();
					List<List<T>> lstAdded = new ArrayList<>();
					List<List<T>> lstRemoved = new ArrayList<>();
					// Each sub-change is recorded with its start index in the source list so that
					// it can be applied later in the same order.
					while (c.next()) {
						lstFrom.add(c.getFrom());
						lstAdded.add(new ArrayList<T>(c.getAddedSubList()));
						lstRemoved.add(new ArrayList<T>(c.getRemoved()));
					}
					// Items are changed on the JavaFX thread after this call has returned.
					Platform.runLater(() -> {

						synchronized (getItems()) {

							boolean fSetValue = false;
							// Source indexes shift by one when the unknown entry holds index 0: an
							// addition of a and b at source index 2 goes to combo indexes 3 and 4.
							int iAdd = getUnknownData() == null ? 0 : 1;
							for (int iChange = 0; iChange < lstFrom.size(); iChange++) {
								int iInsert = lstFrom.get(iChange);

								for (T data : lstAdded.get(iChange)) {
									fSetValue = false;
									// When an added item carries the selected ID, the placeholder
									// with that ID is removed and the real item is selected
									// instead.
									if (data.getSystemID() == getSelectedDataID()) {

										fSetValue = true;
										for (T tmpData : getItems()) {
											if ((boolean) tmpData.getTempProperty("tempData", false)
													&& tmpData.getSystemID() == getSelectedDataID()) {
												getItems().remove(tmpData);
												break;
											}
										}

									}
									getItems().add(iAdd + iInsert++, data);
									if (fSetValue)
										setValue(data);
								}
								// Removed items are matched by equals, not by index.
								for (T data : lstRemoved.get(iChange)) {
									getItems().remove(data);
								}

							}

						}
					});
				}
			};
		return mlistenerItem;
	}

	public int getSelectedDataID() {
		return selectedDataIDProperty().get();
	}

	protected abstract T getUnknownData();

	/**
	 * Called from the constructor. It binds the prompt to the title and binds the left cell text
	 * to the title plus a localized loading note while loading is true.
	 */
	protected void init() {
		getStyleClass().add("cargo-combo");

		promptTextProperty().bind(titleProperty());
		cellLeftProperty().bind(Bindings.createStringBinding(
				() -> titleProperty().get() + (loadingProperty().get()
						? " (" + TextUtil.get("loading") + "\u2026" + ")"
						: ""),
				titleProperty(), loadingProperty()));

		valueProperty().addListener((obs, oldV, newV) -> {

			// A null value maps to -1, which showValue reads as no specific item; the check skips
			// the write when the ID already matches.
			int iID = newV == null ? -1 : newV.getSystemID();

			if (iID != selectedDataIDProperty().get())
				selectedDataIDProperty().set(iID);

		});
	}

	public BooleanProperty loadingProperty() {
		if (mpropLoading == null) {
			mpropLoading = new SimpleBooleanProperty(this, "loading", false);
		}
		return mpropLoading;
	}

	public IntegerProperty selectedDataIDProperty() {
		if (mpropSelectedDataID == null) {
			mpropSelectedDataID = new SimpleIntegerProperty(this, "selected data ID", -1);
			// Each ID change selects the matching item, and the value listener in init writes the
			// ID back only when it differs, so the round trip stops after one pass.
			mpropSelectedDataID.addListener((obs, oldV, newV) -> showValue(newV.intValue()));
		}
		return mpropSelectedDataID;
	}

	public void setDataList(ObservableList<T> lst) {
		dataListProperty().set(lst);
	}

	public void setLoading(boolean f) {
		loadingProperty().set(f);
	}

	public void setSelectedDataID(int iID) {
		selectedDataIDProperty().set(iID);
	}

	/**
	 * Selects the item whose system ID equals iValue, and the last match ends selected. If both a
	 * real item and a placeholder match, the first placeholder is removed. With no match, a
	 * negative ID selects the unknown entry when it sits at index 0 and otherwise clears the
	 * selection, while a non-negative ID such as 42 appends and selects a placeholder named
	 * "[42]".
	 */
	protected void showValue(int iValue) {

		synchronized (getItems()) {
			boolean fSet = false, fRealSet = false;
			T dataRemove = null;
			for (T data : getItems()) {
				if (data.getSystemID() == iValue) {
					setValue(data);
					fSet = true;
					dataRemove = ((boolean) data.getTempProperty("tempData", false)) ? data : dataRemove;
					fRealSet = fRealSet || !(boolean) data.getTempProperty("tempData", false);

				}
			}

			if (fRealSet && dataRemove != null) {
				int iIndex = 0;
				for (T data : getItems()) {
					if (data.getSystemID() == iValue && (boolean) data.getTempProperty("tempData", false)) {
						// The break right after removal by index keeps the iteration from
						// continuing over the modified list.
						getItems().remove(iIndex);
						break;
					}
					iIndex++;
				}
			}

			if (!fSet)
				if (iValue < 0) {
					if (getItems().size() > 0 && (boolean) getItems().get(0).getTempProperty("tempUnknownData", false))
						setValue(getItems().get(0));
					else
						setValue(null);
				} else {
					T dataTmp = createData();
					dataTmp.setSystemID(iValue);
					dataTmp.setDataName("[" + iValue + "]");
					dataTmp.setTempProperty("tempData", true);
					getItems().add(dataTmp);
					setValue(dataTmp);
				}
		}
	}

	public StringProperty titleProperty() {
		if (mpropTitle == null) {
			mpropTitle = new SimpleStringProperty(this, "title", "");
		}
		return mpropTitle;
	}

	@Override
	protected void updateItemImpl(BListCell<T> cell, T item, boolean empty) {
		super.updateItemImpl(cell, item, empty);
		// A non-empty cell shows the data's name, which for a placeholder is its bracketed ID.
		if (!empty)
			cell.setText(item.getDataName());

	}

}
