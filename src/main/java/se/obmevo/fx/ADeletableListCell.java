/*
 * Renders a list item inside a stack pane whose base layer is a content row and, while the pointer
 * rests over a filled cell, lays a subclass-given hover node on its right edge. The edit and clear
 * buttons are built lazily for subclasses to place in that node: clear calls deleteRenderer, and
 * edit forwards to the onEditAction handler when one is set. Both updateItem and hover changes go
 * through updateHover, which decides whether the hover node shows.
 */
package se.obmevo.fx;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

/**
 * List cell with edit and delete buttons that show while the pointer is over the cell.
 */
public abstract class ADeletableListCell<T> extends BListCell<T> {
	private HBox mpnlRenderer;
	private StackPane mpnlRoot;
	private Button mbtnEdit;
	private Button mbtnClear;
	private ObjectProperty<EventHandler<ActionEvent>> mpropOnEditAction;

	public ADeletableListCell() {
		getStyleClass().add("deletable-cell");
		setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		hoverProperty().addListener((o, oldV, newV) -> updateHover());
	}

	/** Asks for and does the deletion of the cell's item. */
	public abstract void deleteRenderer();

	/** The buttons shown on hover; null for none. */
	protected abstract Node initHoverContent();

	/**
	 * Made on the first hover update; while initHoverContent returns null it is asked again on
	 * each later update.
	 */
	private Node mnodeHover;

	private void updateHover() {
		if (mnodeHover == null)
			mnodeHover = initHoverContent();
		if (mnodeHover == null)
			return;
		// Empty cells and cells with a null item never show the buttons, since cells are reused
		// for other rows.
		boolean fShow = isHover() && !isEmpty() && getItem() != null;
		// The contains check keeps the node from being added twice when hover updates repeat while
		// it is shown.
		if (fShow && !getPaneRoot().getChildren().contains(mnodeHover)) {
			StackPane.setAlignment(mnodeHover, Pos.CENTER_RIGHT);
			// At its own width, so the rest of the row still takes the clicks that select it.
			if (mnodeHover instanceof Region)
				((Region) mnodeHover).setMaxWidth(Region.USE_PREF_SIZE);
			getPaneRoot().getChildren().add(mnodeHover);
		} else if (!fShow)
			getPaneRoot().getChildren().remove(mnodeHover);
	}

	public Button getClearButton() {
		if (mbtnClear == null) {
			mbtnClear = new Button();
			mbtnClear.getStyleClass().addAll("cell-button", "delete");
			mbtnClear.setGraphic(LFXUtil.createCircleIconPane(16, "delete"));
			mbtnClear.setOnAction((e) -> deleteRenderer());
		}
		return mbtnClear;
	}

	public Button getEditButton() {
		if (mbtnEdit == null) {
			mbtnEdit = new Button();
			mbtnEdit.getStyleClass().addAll("cell-button", "edit");
			mbtnEdit.setGraphic(LFXUtil.createCircleIconPane(16, "edit"));
			// The handler is read at click time, so a handler set after the button was made still
			// runs.
			mbtnEdit.setOnAction((e) -> {
				if (getOnEditAction() != null)
					getOnEditAction().handle(e);
			});
		}
		return mbtnEdit;
	}

	public EventHandler<ActionEvent> getOnEditAction() {
		return onEditActionProperty().get();
	}

	public ObjectProperty<EventHandler<ActionEvent>> onEditActionProperty() {
		if (mpropOnEditAction == null)
			mpropOnEditAction = new SimpleObjectProperty<>(this, "on edit action");
		return mpropOnEditAction;
	}

	public void setOnEditAction(EventHandler<ActionEvent> handler) {
		onEditActionProperty().set(handler);
	}

	private StackPane getPaneRoot() {
		if (mpnlRoot == null)
			mpnlRoot = new StackPane(getRendererContent());
		return mpnlRoot;
	}

	/** The cell's content row. */
	public HBox getRendererContent() {
		if (mpnlRenderer == null) {
			mpnlRenderer = new HBox();
			mpnlRenderer.setAlignment(Pos.CENTER_LEFT);
			mpnlRenderer.getStyleClass().add("renderer-content");
		}
		return mpnlRenderer;
	}

	@Override
	protected void updateItem(T item, boolean empty) {
		super.updateItem(item, empty);
		setText(null);
		// The graphic is the root stack pane rather than the content row, so the hover node can
		// overlay the row.
		setGraphic(empty || item == null ? null : getPaneRoot());
		// Runs after the item changes, so a cell reused while hovered shows or hides its buttons
		// for the new item.
		updateHover();
	}
}
