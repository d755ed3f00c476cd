/*
 * Holds the portfolio asset change rows and the shared state their field menus read: the selected
 * catalog ID and the list of field definitions. Rows are made by the factory given to the
 * constructor, and transfers are named from each row's field name.
 */
package se.obmevo.corbit.client.portfolio;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.util.Callback;

import se.obmevo.corbit.client.ACorbitTransferableSetupPane;
import se.obmevo.corbit.client.ATransferableDynamicRowList;
import se.obmevo.corbit.client.TransferableInputNode;
import se.obmevo.corbit.common.portfolio.PortfolioFieldDefModel;
import se.obmevo.fx.DynamicRowList;
import se.obmevo.util.TextUtil;

public class PortfolioAssetChangeRowList extends ATransferableDynamicRowList<PortfolioAssetChangeRow> {
	/**
	 * Called by createRow for every new row, so it decides the row type and its parent.
	 */
	private Callback<DynamicRowList<PortfolioAssetChangeRow>, PortfolioAssetChangeRow> mcontentFactory;
	/**
	 * Created empty on first request and shared by all rows; they keep sorted views of it.
	 */
	private transient ObservableList<PortfolioFieldDefModel> mlstFieldDef;
	private transient StringProperty mpropCatalogID;
	
	public PortfolioAssetChangeRowList(ACorbitTransferableSetupPane<?> pnlSetup, Callback<DynamicRowList<PortfolioAssetChangeRow>, PortfolioAssetChangeRow> contentFactory) {
		super(pnlSetup);
		mcontentFactory = contentFactory;
	}
	
	public StringProperty catalogIDProperty() {
		if(mpropCatalogID == null)
			mpropCatalogID = new SimpleStringProperty(this, "catalog ID");
		
		return mpropCatalogID;
	}
	
	@Override
	protected PortfolioAssetChangeRow createRow(DynamicRowList<PortfolioAssetChangeRow> view) {
	    return mcontentFactory.call(view);
	}
	
	public ObservableList<PortfolioFieldDefModel> fieldDefinitions() {
		if(mlstFieldDef == null)
			mlstFieldDef = FXCollections.observableArrayList();

		return mlstFieldDef;
	}
	
	
	@Override
	protected String getTransferName(TransferableInputNode input) {
		// Combines the localized "changeAction" text with the field name of the row's current
		// model.
		return TextUtil.get("changeAction") + " " + ((PortfolioAssetChangeRow)input.getInputNode().getNode()).getChange().getFieldName();
	}
	
	@Override
	protected String getTransferRowPrefix() {
		// Prefix put in front of transfer row keys for this list.
		return "portfolio-change-action.";
	}
	
	@Override
	protected Node getTransferSourceNode(PortfolioAssetChangeRow row) {
		return row;
	}
}
