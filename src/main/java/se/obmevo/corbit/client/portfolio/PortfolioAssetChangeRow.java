/*
 * Builds one editable row of a portfolio asset change: a field name box with a drop-down of known
 * fields, an action combo, and a value box stacked over a new-value box. State moves in two
 * directions through one model object: setting the asset change fills the inputs for its action,
 * and fireChange copies the inputs back into that same model before passing the change on. The
 * chosen action also decides which value boxes are enabled. The field menu is built only when
 * opened, from the parent list's field definitions, and is dropped whenever those definitions
 * change so the next open rebuilds it.
 */
package se.obmevo.corbit.client.portfolio;

import java.util.Comparator;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.controlsfx.control.textfield.CustomTextField;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.portfolio.PortfolioAssetChangeActionModel;
import se.obmevo.corbit.common.portfolio.PortfolioFieldDefModel;
import se.obmevo.corbit.common.portfolio.PortfolioFieldValueChangeAction;
import se.obmevo.fx.AChangePane;
import se.obmevo.fx.IRowItem;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.TextUtil;

/**
 * A row of the parent list; its parent must be set before the field definitions are read.
 */
public class PortfolioAssetChangeRow extends AChangePane implements IRowItem {
	private IntegerProperty mpropIndex;
	private PortfolioAssetChangeRowList mparent;
	private HBox mpnlContent;
	
	private PortfolioFieldValueChangeActionCombo mcmbFieldValueChangeAction;
	private CustomTextField mtfField;
	private MacroTextField mtfValue;
	private MacroTextField mtfNewValue;
	
	/**
	 * Defaults to the row itself, so the row is its own display node unless something else is set.
	 */
	private ObjectProperty<Node> mpropDisplay;
	private ObjectProperty<PortfolioAssetChangeActionModel> mpropAssetChange;
	private ObjectProperty<PortfolioFieldValueChangeAction> mpropChangeAction;
	/**
	 * Name-sorted live view over the parent's field definitions, so the menu follows additions and
	 * removals.
	 */
	private SortedList<PortfolioFieldDefModel> mlstField;
	/**
	 * Strong reference to the listener, which the parent list only holds weakly; it lives as long
	 * as this row does.
	 */
	private ListChangeListener<PortfolioFieldDefModel> mlsnFieldDefs;

	/**
	 * The parent is stored before anything else because the listener added below reads its field
	 * definitions.
	 */
	public PortfolioAssetChangeRow(PortfolioAssetChangeRowList parent) {
		// Init objects
		mparent = parent;
		
		// Init layout
		setMaxWidth(Double.MAX_VALUE);
		setPrefHeight(80.0);
		getStyleClass().add("filter-restriction-row");
		
		// Add objects
		getChildren().add(getPaneContent());
		
		// Add listeners
		getParentList().fieldDefinitions().addListener(new WeakListChangeListener<PortfolioFieldDefModel>(mlsnFieldDefs = new ListChangeListener<PortfolioFieldDefModel>() {
			@Override
			public void onChanged(ListChangeListener.Change<? extends PortfolioFieldDefModel> c) {
				// Dropping the menu makes showFields rebuild it from the changed definitions the
				// next time the arrow is pressed.
				getTextFieldField().setContextMenu(null);
			}
		}));
		
		// Reload field definitions
		getTextFieldField().setContextMenu(null);
	}
	
	/**
	 * Setting this property replaces the model whose fields updateChangeValues later writes into,
	 * so the caller's object is the one edited.
	 */
	private ObjectProperty<PortfolioAssetChangeActionModel> assetChangeProperty() {
		if(mpropAssetChange == null) {
			// Starting with an empty model means getChange and updateChangeValues have an object
			// to work on before setChange is ever called.
			mpropAssetChange = new SimpleObjectProperty<PortfolioAssetChangeActionModel>(this, "asset change", new PortfolioAssetChangeActionModel());
			mpropAssetChange.addListener((o, oldV, newV) -> {
				// The text updates below each reach the invalidation listener, so they are wrapped
				// in setSilent(true) and setSilent(false).
				setSilent(true);
				getTextFieldField().setText(newV == null ? "" : newV.getFieldName());
				// Setting the action first also syncs the combo and the enabled state of the value
				// boxes before their text is filled.
				changeActionProperty().set(newV == null ? null : newV.getAction());
				
				// A null model or null action is treated as ADD. For REPLACE with existing "a" and
				// new "b", the value box gets "a" and the new-value box "b".
				switch(newV == null || newV.getAction() == null ? PortfolioFieldValueChangeAction.ADD : newV.getAction()) {
				case ADD:
					getTextFieldValue().setText(newV == null ? "" : newV.getNewValue());
					getTextFieldNewValue().setText("");
					break;
				case APPEND:
					getTextFieldValue().setText(newV == null ? "" : newV.getNewValue());
					getTextFieldNewValue().setText("");
					break;
				case DELETE:
					// DELETE stores the value to remove as the existing value, so that is what the
					// value box shows.
					getTextFieldValue().setText(newV == null ? "" : newV.getExistingValue());
					getTextFieldNewValue().setText("");
					break;
				case DELETE_ALL_VALUES:
					getTextFieldValue().setText("");
					getTextFieldNewValue().setText("");
					break;
				case REPLACE:
					getTextFieldValue().setText(newV == null ? "" : newV.getExistingValue());
					getTextFieldNewValue().setText(newV == null ? "" : newV.getNewValue());
					break;
				case REPLACE_ALL_VALUES:
					getTextFieldValue().setText("");
					getTextFieldNewValue().setText(newV == null ? "" : newV.getNewValue());
					break;
				}
				
				setSilent(false);
			});
		}
		
		return mpropAssetChange;
	}
	
	private ObjectProperty<PortfolioFieldValueChangeAction> changeActionProperty() {
		if(mpropChangeAction == null) {
			// Starts at NONE, so the first set to any other action fires the listener.
			mpropChangeAction = new SimpleObjectProperty<PortfolioFieldValueChangeAction>(this, "change action", PortfolioFieldValueChangeAction.NONE);
			mpropChangeAction.addListener((o, oldV, newV) -> {
				getComboFieldValueChangeAction().setValue(newV);
				// ADD, APPEND and DELETE use only the value box; REPLACE uses both boxes; the two
				// ALL_VALUES actions use only the new-value box or neither.
				switch(newV == null ? PortfolioFieldValueChangeAction.ADD : newV) {
				case ADD:
					getTextFieldValue().setDisable(false);
					getTextFieldNewValue().setDisable(true);
					break;
				case APPEND:
					getTextFieldValue().setDisable(false);
					getTextFieldNewValue().setDisable(true);
					break;
				case DELETE:
					getTextFieldValue().setDisable(false);
					getTextFieldNewValue().setDisable(true);
					break;
				case DELETE_ALL_VALUES:
					getTextFieldValue().setDisable(true);
					// Clears the disable flag on the value box's unit label.
					getTextFieldValue().getLeft().setDisable(false);
					getTextFieldNewValue().setDisable(true);
					break;
				case REPLACE:
					getTextFieldValue().setDisable(false);
					getTextFieldNewValue().setDisable(false);
					break;
				case REPLACE_ALL_VALUES:
					getTextFieldValue().setDisable(true);
					getTextFieldValue().getLeft().setDisable(false);
					getTextFieldNewValue().setDisable(false);
					break;
				}
			});
		}
		
		return mpropChangeAction;
	}
	
	protected void clearImpl() {
		// Clear
		getTextFieldField().clear();
		// Clearing the selection leaves the combo value null, which updateChangeValues treats as
		// ADD.
		getComboFieldValueChangeAction().getSelectionModel().clearSelection();
		getTextFieldValue().clear();
		getTextFieldNewValue().clear();
	}
	
	/**
	 * No catalog gives a single disabled notice, an empty field list gives a disabled loading
	 * item, and otherwise each field becomes an item in name order.
	 */
	private ContextMenu createFieldContextMenu() {
		ContextMenu menu = new ContextMenu();
		MenuItem item = null;
		// Check for loading information
		if(getParentList().catalogIDProperty().get() == null) {
			item = new MenuItem(TextUtil.get("noSpecificCatalogSelected"));
			item.setDisable(true);
			item.setOnAction(evt -> {});
			menu.getItems().add(item);
		} else if(getFieldList().isEmpty()) {
			item = new MenuItem(TextUtil.get("loading") + "\u2026");
			item.setDisable(true);
			item.setOnAction(evt -> {});
			menu.getItems().add(item);
		} else {
			// Add
			for(PortfolioFieldDefModel fd : getFieldList()) {
				item = new MenuItem(fd.getName());
				// Picking an item writes the field name into the text box, which fires the
				// invalidation listener like typing would.
				item.setOnAction(evt -> getTextFieldField().setText(fd.getName()));
				menu.getItems().add(item);
			}
		}
		
		return menu;
	}
	
	public ObjectProperty<Node> displayProperty() {
		if(mpropDisplay == null)
			mpropDisplay = new SimpleObjectProperty<Node>(this, "display", this);
		
		return mpropDisplay;
	}
	
	@Override
	public void fireChange() {
		// The model is updated from the inputs first, so whatever super.fireChange triggers reads
		// a model that matches what is on screen.
		updateChangeValues();
		super.fireChange();
	}
	
	public PortfolioAssetChangeActionModel getChange() {
		return assetChangeProperty().get();
	}
	
	private SortedList<PortfolioFieldDefModel> getFieldList() {
		if(mlstField == null) {
			mlstField = new SortedList<PortfolioFieldDefModel>(getParentList().fieldDefinitions(), new Comparator<PortfolioFieldDefModel>() {
				@Override
				public int compare(PortfolioFieldDefModel o1, PortfolioFieldDefModel o2) {
					// Compares the names with String.compareTo, so the order is case-sensitive and
					// a null name would throw.
					return o1.getName().compareTo(o2.getName());
				}
			});
		}
		
		return mlstField;
	}
	
	@Override
	public int getIndex() {
		return indexProperty().get();
	}
	
	private PortfolioFieldValueChangeActionCombo getComboFieldValueChangeAction() {
		if(mcmbFieldValueChangeAction == null) {
			mcmbFieldValueChangeAction = new PortfolioFieldValueChangeActionCombo();
			// Changing the action counts as an edit of the row, like typing in any of the three
			// text boxes.
			mcmbFieldValueChangeAction.valueProperty().addListener(getInvalidationListener());
		}
		
		return mcmbFieldValueChangeAction;
	}
	
	private HBox getPaneContent() {
		if(mpnlContent == null) {
			// Init object
			mpnlContent = new HBox();
			mpnlContent.setSpacing(2.0);
			mpnlContent.getStyleClass().add("content");
			mpnlContent.setAlignment(Pos.TOP_LEFT);
			
			VBox vb = new VBox();
			vb.setMaxWidth(Double.MAX_VALUE);
			vb.setAlignment(Pos.TOP_LEFT);
			vb.setSpacing(2.0);
			vb.getChildren().add(getTextFieldValue());
			vb.getChildren().add(getTextFieldNewValue());
			HBox.setHgrow(vb, Priority.ALWAYS);
			
			// Add objects
			mpnlContent.getChildren().add(getTextFieldField());
			mpnlContent.getChildren().add(getComboFieldValueChangeAction());
			mpnlContent.getChildren().add(vb);
		}
		
		return mpnlContent;
	}
	
	private PortfolioAssetChangeRowList getParentList() {
		return mparent;
	}
	
	private CustomTextField getTextFieldField() {
		if(mtfField == null) {
			mtfField = new MacroTextField(CorbitClientUtil.getMacroListFull());
			
			// Add 'Field' unit to text field
			Label lblField = new Label(TextUtil.get("field"));
			lblField.getStyleClass().add("label-unit");
			mtfField.setLeft(lblField);
			
			// Add arrow for populating field list
			Region arrowR = new Region();
			arrowR.setFocusTraversable(false);
			arrowR.getStyleClass().setAll("arrow");
			arrowR.setId("arrow");
			arrowR.setMaxWidth(Region.USE_PREF_SIZE);
			arrowR.setMaxHeight(Region.USE_PREF_SIZE);
			arrowR.setMouseTransparent(true);
			StackPane arrowRButton = new StackPane();
			arrowRButton.setFocusTraversable(false);
			arrowRButton.setId("arrow-button");
			arrowRButton.getStyleClass().setAll("arrow-button");
			arrowRButton.getChildren().add(arrowR);
			StackPane arrowRPane = new StackPane();
			arrowRPane.getStyleClass().add("text-box");
			arrowRPane.getChildren().add(arrowRButton);
			// Pressing the arrow pane opens the field menu and builds it first if needed.
			arrowRPane.setOnMousePressed(evt -> showFields());
			mtfField.setRight(arrowRPane);
			
			mtfField.textProperty().addListener(getInvalidationListener());
		}
		
		return mtfField;
	}
	
	private MacroTextField getTextFieldNewValue() {
		if(mtfNewValue == null) {
			mtfNewValue = new MacroTextField(CorbitClientUtil.getMacroListFull());
			
			// Add 'With' unit to text field
			Label lblWith = new Label(TextUtil.get("with"));
			lblWith.getStyleClass().add("label-unit");
			mtfNewValue.setLeft(lblWith);
			
			mtfNewValue.textProperty().addListener(getInvalidationListener());
		}
		
		return mtfNewValue;
	}
	
	private MacroTextField getTextFieldValue() {
		if(mtfValue == null) {
			mtfValue = new MacroTextField(CorbitClientUtil.getMacroListFull());
			mtfValue.getStyleClass().add("change-action-value");
			
			// Add units to text field
			Label lblValue = new Label(TextUtil.get("value"));
			lblValue.getStyleClass().add("label-unit");
			mtfValue.setLeft(lblValue);
			
			mtfValue.textProperty().addListener(getInvalidationListener());
		}
		
		return mtfValue;
	}
	
	@Override
	public IntegerProperty indexProperty() {
		if(mpropIndex == null)
			mpropIndex = new SimpleIntegerProperty(this, "index");
		
		return mpropIndex;
	}
	
	public void setChange(PortfolioAssetChangeActionModel change) {
		assetChangeProperty().set(change);
	}
	
	public void setIndex(int iIndex) {
		indexProperty().set(iIndex);
	}
	
	/**
	 * Only builds the menu when none is set; the field definition listener resets it to null.
	 */
	private void showFields() {
		// Check if context menu exists yet
		if(getTextFieldField().getContextMenu() == null)
			getTextFieldField().setContextMenu(createFieldContextMenu());
		
		// Show
		getTextFieldField().getContextMenu().show(getTextFieldField(), Side.BOTTOM, 0.0, 0.0);
	}
	
	/**
	 * Reads the combo, not the property, because the combo is what the user changes.
	 */
	private void updateChangeValues() {
		// Update attributes
		changeActionProperty().set(getComboFieldValueChangeAction().getValue());
		assetChangeProperty().get().setAction(getComboFieldValueChangeAction().getValue());
		assetChangeProperty().get().setFieldName(getTextFieldField().getText());
		
		// Update the asset term
		switch(changeActionProperty().get() == null ? PortfolioFieldValueChangeAction.ADD : changeActionProperty().get()) {
		case ADD:
			assetChangeProperty().get().setNewValue(getTextFieldValue().getText());
			assetChangeProperty().get().setExistingValue("");
			break;
		case APPEND:
			assetChangeProperty().get().setNewValue(getTextFieldValue().getText());
			assetChangeProperty().get().setExistingValue("");
			break;
		case REPLACE:
			assetChangeProperty().get().setExistingValue(getTextFieldValue().getText());
			assetChangeProperty().get().setNewValue(getTextFieldNewValue().getText());
			break;
		case REPLACE_ALL_VALUES:
			assetChangeProperty().get().setExistingValue("");
			assetChangeProperty().get().setNewValue(getTextFieldNewValue().getText());
			break;
		case DELETE:
			assetChangeProperty().get().setNewValue("");
			assetChangeProperty().get().setExistingValue(getTextFieldValue().getText());
			break;
		case DELETE_ALL_VALUES:
			assetChangeProperty().get().setNewValue("");
			assetChangeProperty().get().setExistingValue("");
			break;
		}
	}
}
