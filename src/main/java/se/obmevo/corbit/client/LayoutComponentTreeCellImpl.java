/*
 * A tree cell that shows a layout component model's "componentHumanText" and mirrors its
 * "hoverState" both ways. Hovering the cell sets the model's hover state, and a hoverState change
 * in the model sets the cell's hover. updateItem detaches both listeners from the previous item
 * before attaching them to the new one, so a reused cell follows only the item it currently shows.
 */
package se.obmevo.corbit.client;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.TreeCell;

import se.obmevo.core.layout.ILayoutComponentModel;

public class LayoutComponentTreeCellImpl extends TreeCell<ILayoutComponentModel> {
	private PropertyChangeListener mlistenerHumanText;
	private PropertyChangeListener mlistenerHover;
	private ILayoutComponentModel mitem;

	public LayoutComponentTreeCellImpl() {
		super();

		getStyleClass().add("layout-tree-cell");

		hoverProperty().addListener((ObservableValue<? extends Boolean> o, Boolean oldV, Boolean newV) -> {
			if (getItem() != null)
				getItem().setHoverState(newV);
		});
	}

	private PropertyChangeListener getListenerHover() {
		if (mlistenerHover == null) {
			mlistenerHover = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// Hover is turned on only when the new value equals the string "true"; any
					// other value, including null, turns it off.
					setHover("true".equals(evt.getNewValue()));
				}
			};
		}

		return (mlistenerHover);
	}

	private PropertyChangeListener getListenerHumanText() {
		if (mlistenerHumanText == null) {
			mlistenerHumanText = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					textProperty().set(evt.getNewValue().toString());
				}
			};
		}

		return (mlistenerHumanText);
	}

	@Override
	public void updateItem(ILayoutComponentModel item, boolean empty) {
		// Each listener is one cached instance, so the objects removed here are the same ones that
		// were added for the previous item.
		if (mitem != null) {
			mitem.removePropertyChangeListener("componentHumanText", getListenerHumanText());
			mitem.removePropertyChangeListener("hoverState", getListenerHover());
		}

		super.updateItem(item, empty);

		// The previous item is kept in its own field because super.updateItem has already replaced
		// getItem, and the next call needs it to know which model to detach from.
		mitem = item;

		if (mitem != null) {
			mitem.addPropertyChangeListener("componentHumanText", getListenerHumanText());
			mitem.addPropertyChangeListener("hoverState", getListenerHover());
			setText(mitem.getModelProperty("componentHumanText", ""));
		} else
			setText("");
	}
}
