/*
 * A NavigatorItem whose regular content is a CorbitTransferNavigatorContent. It forwards
 * default-model creation, item access and highlighting to that content, and it stores a
 * TransferType. createTab wraps the item in a non-closable tab whose graphic is a
 * CorbitNavigatorTab.
 */
package se.obmevo.corbit.client;

import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.layout.BorderPane;

import se.obmevo.core.AVersionModel;
import se.obmevo.fx.NavigatorItem;

public class CorbitTransferableNavigatorItem extends NavigatorItem {
	
	private TransferType mtypeTransfer;
	
	public CorbitTransferableNavigatorItem (String strTitle, CorbitTransferNavigatorContent nodeRegularContent, Node nodeLoading, TransferType transferType) {
		
		super(strTitle, nodeRegularContent, nodeLoading);
		mtypeTransfer = transferType;
	}
	
	public AVersionModel createDefaultModel (String strTypeID) {
		
		return getRegularNode().createDefaultModel(strTypeID);
	}
	
	/**
	 * The BorderPane center and bottom are bound to the item's visual and controller nodes, so the
	 * tab follows node swaps. The header count tracks the given property.
	 */
	public Tab createTab (ReadOnlyIntegerProperty totalNumberProperty) {
		
		final Tab tab = new Tab();
		final BorderPane pane = new BorderPane();
		pane.centerProperty().bind(visualNodeProperty());
		pane.bottomProperty().bind(controllerNodeProperty());
		tab.setContent(pane);
		final CorbitNavigatorTab graphic = new CorbitNavigatorTab(this);
		graphic.countProperty().bind(totalNumberProperty);
		tab.setGraphic(graphic);
		tab.setClosable(false);
		return tab;
	}
	
	/**
	 * This is an unchecked cast. T is not verified, so a wrong T only fails when the elements are
	 * used.
	 */
	public <T extends AVersionModel> ObservableList<T> getItems () {
		
		return (ObservableList<T>) getRegularNode().getItems();
	}
	
	@Override
	protected CorbitTransferNavigatorContent getRegularNode () {
		
		// The constructor's parameter type ensures the content passed there is a
		// CorbitTransferNavigatorContent.
		return (CorbitTransferNavigatorContent) super.getRegularNode();
	}
	
	public TransferType getTransferType () {
		
		return mtypeTransfer;
	}
	
	public void highlightItem (AVersionModel mod) {
		
		getRegularNode().highlightItem(mod);
	}
}
