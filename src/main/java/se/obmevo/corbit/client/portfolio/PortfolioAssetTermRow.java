/*
 * Builds one editable row of three controls: a field-name text field, an operator combo box and a
 * value text field, each reporting edits through getInvalidationListener. fireChange copies the
 * three control values into the current PortfolioAssetTermModel, and setAssetTerm goes the other
 * way, writing a model's values into the controls between setSilent(true) and setSilent(false).
 * The catalog ID and field definitions come from the parent PortfolioAssetTermRowList. Clicking
 * the empty field opens a menu built from a name-sorted view of those definitions, and the menu is
 * cached until the definitions change. The index and display properties are what the row exposes
 * as an IRowItem.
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
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.portfolio.PortfolioAssetTermModel;
import se.obmevo.corbit.common.portfolio.PortfolioFieldDefModel;
import se.obmevo.corbit.common.portfolio.PortfolioQueryOperator;
import se.obmevo.fx.AChangePane;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.fx.IRowItem;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.TextUtil;

/**
 * One term of an asset search: a field name (picked from the catalog's field definitions or
 * typed), an operator and a value. The term model is filled from these controls when a change
 * fires, and the controls from the model when a new one is set.
 */
public class PortfolioAssetTermRow extends AChangePane implements IRowItem {
	/**
	 * Created lazily by indexProperty and starts at 0 until the row list sets it.
	 */
	private IntegerProperty mpropIndex;
	private PortfolioAssetTermRowList mparent;
	private ObjectProperty<Node> mpropDisplay;
	/**
	 * Created lazily and holds a new empty model until setAssetTerm replaces it.
	 */
	private ObjectProperty<PortfolioAssetTermModel> mpropAssetTerm;
	/**
	 * A sorted view over the parent's field definitions, built on the first menu request, which
	 * then follows later changes to that list.
	 */
	private SortedList<PortfolioFieldDefModel> mlstField;
	/**
	 * Kept in a field because the parent list holds it only through a WeakListChangeListener. Held
	 * only by a local variable, it could be garbage collected and stop clearing the menu.
	 */
	private ListChangeListener<PortfolioFieldDefModel> mlsnFieldDefs;

	private MacroTextField mtfField;
	private BComboBox<PortfolioQueryOperator> mcmbOperator;
	private MacroTextField mtfValue;

	public PortfolioAssetTermRow(PortfolioAssetTermRowList parent) {
		mparent = parent;
		setMaxWidth(Double.MAX_VALUE);
		getStyleClass().add("filter-restriction-row");

		mtfField = new MacroTextField(CorbitClientUtil.getMacroListFull());
		Label lblField = new Label(TextUtil.get("field"));
		lblField.getStyleClass().add("label-unit");
		mtfField.setLeft(lblField);
		mtfField.textProperty().addListener(getInvalidationListener());
		// A click on the empty field offers the catalog's fields.
		mtfField.setOnMouseClicked(evt -> showFields());

		// Operator cells show CorbitClientUtil.getHumanName for each operator.
		mcmbOperator = new BComboBox<PortfolioQueryOperator>() {
			@Override
			protected void updateItemImpl(BListCell<PortfolioQueryOperator> cell, PortfolioQueryOperator item, boolean empty) {
				super.updateItemImpl(cell, item, empty);
				if (item != null && !empty)
					cell.setText(CorbitClientUtil.getHumanName(item));
			}
		};
		mcmbOperator.getItems().addAll(PortfolioQueryOperator.values());
		mcmbOperator.setPromptText(TextUtil.get("selectOperator"));
		mcmbOperator.valueProperty().addListener(getInvalidationListener());

		mtfValue = new MacroTextField(CorbitClientUtil.getMacroListFull());
		Label lblValue = new Label(TextUtil.get("value"));
		lblValue.getStyleClass().add("label-unit");
		mtfValue.setLeft(lblValue);
		mtfValue.textProperty().addListener(getInvalidationListener());
		// Only the value field grows to take any spare width in the row.
		HBox.setHgrow(mtfValue, Priority.ALWAYS);

		HBox pnlContent = new HBox(2.0, mtfField, mcmbOperator, mtfValue);
		pnlContent.getStyleClass().add("content");
		getChildren().add(pnlContent);

		// New field definitions drop the cached menu, so the next click builds a fresh one.
		mlsnFieldDefs = c -> mtfField.setContextMenu(null);
		mparent.fieldDefinitions().addListener(new WeakListChangeListener<PortfolioFieldDefModel>(mlsnFieldDefs));
	}

	private ObjectProperty<PortfolioAssetTermModel> assetTermProperty() {
		if (mpropAssetTerm == null) {
			mpropAssetTerm = new SimpleObjectProperty<PortfolioAssetTermModel>(this, "asset term", new PortfolioAssetTermModel());
			// Fires only when the new model differs from the old one by equals, so setting an
			// equal model does not refresh the controls. A null model empties both text fields and
			// the operator.
			mpropAssetTerm.addListener((o, oldV, newV) -> {
				setSilent(true);
				mtfField.setText(newV == null ? "" : newV.getFieldName());
				mcmbOperator.setValue(newV == null ? null : newV.getOperator());
				mtfValue.setText(newV == null ? "" : newV.getTermValue());
				setSilent(false);
			});
		}
		return mpropAssetTerm;
	}

	@Override
	protected void clearImpl() {
		mtfField.clear();
		mcmbOperator.getSelectionModel().clearSelection();
		mtfValue.clear();
	}

	/**
	 * With no catalog the menu shows a disabled notice, with no definitions yet a disabled
	 * "loading" item, and otherwise one item per field sorted by name.
	 */
	private ContextMenu createFieldContextMenu() {
		ContextMenu menu = new ContextMenu();
		MenuItem item = null;
		// A missing catalog ID is checked first, so even loaded definitions are not offered until
		// a catalog is set.
		if (mparent.catalogIDProperty().get() == null) {
			item = new MenuItem(TextUtil.get("noSpecificCatalogSelected"));
			item.setDisable(true);
			menu.getItems().add(item);
		} else if (getFieldList().isEmpty()) {
			item = new MenuItem(TextUtil.get("loading") + "\u2026");
			item.setDisable(true);
			menu.getItems().add(item);
		} else {
			for (PortfolioFieldDefModel fd : getFieldList()) {
				item = new MenuItem(fd.getName());
				// Picking an item writes its name into the field, which reaches the text listener
				// just like a typed edit.
				item.setOnAction(evt -> mtfField.setText(fd.getName()));
				menu.getItems().add(item);
			}
		}
		return menu;
	}

	public ObjectProperty<Node> displayProperty() {
		if (mpropDisplay == null)
			mpropDisplay = new SimpleObjectProperty<Node>(this, "display", this);
		return mpropDisplay;
	}

	@Override
	public void fireChange() {
		// The model must hold the current control values before listeners are notified.
		getAssetTerm().setFieldName(mtfField.getText());
		getAssetTerm().setOperator(mcmbOperator.getValue());
		getAssetTerm().setTermValue(mtfValue.getText());
		super.fireChange();
	}

	public PortfolioAssetTermModel getAssetTerm() {
		return assetTermProperty().get();
	}

	private SortedList<PortfolioFieldDefModel> getFieldList() {
		if (mlstField == null)
			mlstField = new SortedList<PortfolioFieldDefModel>(mparent.fieldDefinitions(), Comparator.comparing(PortfolioFieldDefModel::getName));
		return mlstField;
	}

	@Override
	public int getIndex() {
		return indexProperty().get();
	}

	@Override
	public IntegerProperty indexProperty() {
		if (mpropIndex == null)
			mpropIndex = new SimpleIntegerProperty(this, "index");
		return mpropIndex;
	}

	public void setAssetTerm(PortfolioAssetTermModel term) {
		assetTermProperty().set(term);
	}

	private void showFields() {
		// The menu is offered only while the field is empty, so clicks made while editing typed
		// text open nothing.
		if (!mtfField.getText().isEmpty())
			return;
		// The menu is built once and reused until the definitions listener clears it. A change of
		// catalog ID alone does not clear it.
		if (mtfField.getContextMenu() == null)
			mtfField.setContextMenu(createFieldContextMenu());
		// Shown directly below the field, with no offset.
		mtfField.getContextMenu().show(mtfField, Side.BOTTOM, 0.0, 0.0);
	}
}
