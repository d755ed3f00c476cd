/*
 * Offers XMP properties in a combo box whose popup is a context menu grouped by namespace. Items
 * come from the custom XMP manager. A list listener sorts them into one list per namespace URI and
 * records a human name for each namespace. The name map's listener adds or removes one NSMenu per
 * namespace. Each NSMenu listens on its group list and adds or removes an XMPMenuItem per model,
 * and choosing a menu item sets the combo's value.
 */
package se.obmevo.corbit.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Skin;

import se.obmevo.corbit.common.xmp.XMPModel;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.util.TextUtil;

public class XMPComboBox extends BComboBox<XMPModel> {
	
	private ObservableMap<String, ObservableList<XMPModel>> mmapXMPNSGroup;

	private ObservableMap<String, String> 					mmapXMPNSHuman;
	

	public XMPComboBox() {
		getStyleClass().add("xmp");
		
		setContextMenu(new ContextMenu());

		cellLeftProperty().set (TextUtil.get("XMP"));
		
		setPromptText(TextUtil.get("prompt-XMP"));

		setItems (CorbitClientUtil.getCustomXMPManager().allXMP());
		
		// Each change can hold several add and remove runs, so next() is looped and each run
		// updates the namespace groups.
		getItems().addListener(new ListChangeListener<XMPModel>() {
					@Override
					public void onChanged(Change<? extends XMPModel> c) {
						while (c.next()) {
							if (!c.getAddedSubList().isEmpty())
								itemsAdded (c.getAddedSubList());
							
							if (!c.getRemoved().isEmpty())
								itemsRemoved (c.getRemoved());
						}
					}
				});
		
		// The listener only sees later changes, so items already present are grouped here.
		if (!getItems().isEmpty())
			itemsAdded (getItems());
	}
	
	@Override
	protected Skin<?> createDefaultSkin() {
		return new XMPComboBoxListViewSkin(this);
	}
	
	public String getHumanValue() {
		return CorbitClientUtil.getHumanName (getValue());
	}
	
	/**
	 * Keyed by namespace URI; each list holds the models of that namespace, and an entry is
	 * dropped when its list becomes empty.
	 */
	private Map<String, ObservableList<XMPModel>> getNSGroup() {
		if (mmapXMPNSGroup == null)
			mmapXMPNSGroup = FXCollections.observableMap (new HashMap<>());

		return mmapXMPNSGroup;
	}
	
	private Map<String, String> getNSName() {
		if (mmapXMPNSHuman == null) {
			mmapXMPNSHuman = FXCollections.observableMap (new HashMap<>());
			
			// A put of a new key reports only an added value and a removal reports only a removed
			// one, so each namespace gets exactly one NSMenu.
			mmapXMPNSHuman.addListener (new MapChangeListener<String, String>() {
						public void onChanged(MapChangeListener.Change<? extends String, ? extends String> c) {
							if (c.getValueAdded() != null) {
								getContextMenu().getItems().add (new NSMenu (c.getKey(), c.getValueAdded()));
							} else if (c.getValueRemoved() != null) {
								for (MenuItem itm : getContextMenu().getItems()) {
									// Every context menu item is assumed to be an NSMenu, since
									// only this listener adds to the menu.
									if (((NSMenu) itm).namespaceProperty().get().equals(c.getKey())) {
										getContextMenu().getItems().remove(itm);
										break;
									}
								}
							}
						}
					});
		}
		return mmapXMPNSHuman;
	}
	
	public String getSelectedNS() {
		// Returns an empty string instead of null when nothing is selected; getSelectedProperty
		// does the same.
		return getValue() == null ? "" : getValue().getNamespaceURI();
	}	
	
	public String getSelectedProperty() {
		return getValue() == null ? "" : getValue().getPropertyName();
	}
	
	private void itemsAdded (List<? extends XMPModel> lstData) {
		for (XMPModel xmp : lstData) {
			// The group must exist before the name is put, because putting the name builds an
			// NSMenu that attaches its listener to the group. The group is still empty then, so
			// the add below reaches the menu through that listener. The human name comes from the
			// first model seen for a namespace.
			if (!getNSGroup().containsKey (xmp.getNamespaceURI())) {
				getNSGroup().put (xmp.getNamespaceURI(), FXCollections.observableArrayList());
				getNSName().put (xmp.getNamespaceURI(), xmp.getNamespaceHuman());				
			}
			
			getNSGroup().get (xmp.getNamespaceURI()).add (xmp);
		}
	}
	
	private void itemsRemoved (List<? extends XMPModel> lstData) {
		for (XMPModel xmp : lstData) {
			if (getNSGroup().containsKey (xmp.getNamespaceURI())) {
				// Removing from the group also removes the menu item through the NSMenu's
				// listener, and an emptied group drops its name, which removes the whole NSMenu.
				getNSGroup().get (xmp.getNamespaceURI()).remove (xmp);

				if (getNSGroup().get (xmp.getNamespaceURI()).isEmpty()) {
					getNSGroup().remove (xmp.getNamespaceURI());
					getNSName().remove (xmp.getNamespaceURI());
				}
			}
		}
	}
	
	public void setNamespaceProperty (String strNS, String strProperty) {
		// Selects the first item matching both namespace URI and property name; with no match the
		// value is left as it was.
		for (XMPModel xmp : getItems()) {
			if (xmp.getNamespaceURI().equals (strNS) && xmp.getPropertyName().equals (strProperty)) {
				setValue (xmp);
				break;
			}
		}
	}
	
	@Override
	protected void updateItemImpl (BListCell<XMPModel> cell, XMPModel item, boolean empty) {
		super.updateItemImpl (cell, item, empty);
		
		// Only non-null items get a label; for a null item the text is left as the superclass set
		// it.
		if (item != null) 
			cell.setText (CorbitClientUtil.getHumanName (item));
	}
	
	public class NSMenu extends Menu {
		private 	StringProperty 		mpropHuman;
		
		private		StringProperty 		mpropNS;
		
		
		public NSMenu (String strNS, String strHuman) {
			
			humanProperty().set (strHuman);
			
			namespaceProperty().set (strNS);
			// When built from getNSName's listener the group is still empty, so this copies
			// nothing and later items arrive through the listener below.
			if (getNSGroup().containsKey (strNS) && !getNSGroup().get (strNS).isEmpty())
				itemsAdded (getNSGroup().get (strNS));
			
			// Expects the group for strNS to exist already, otherwise get returns null here.
			getNSGroup ().get (strNS).addListener (new ListChangeListener<XMPModel>() {
									@Override
									public void onChanged (Change<? extends XMPModel> c) {
										while (c.next()) {
											if (!c.getAddedSubList().isEmpty())
												itemsAdded (c.getAddedSubList());
											
											if (!c.getRemoved().isEmpty())
												itemsRemoved (c.getRemoved());
										}
									}
								});
		}
		

		private StringProperty humanProperty() {
			if (mpropHuman == null) {
				mpropHuman = new SimpleStringProperty (this, "human name", "");
				
				// Keeps the menu text in step with the human name, so setting it in the
				// constructor labels the menu.
				mpropHuman.addListener((observable, oldValue, newValue) -> {
						setText (newValue == null ? "" : newValue);
					});
			}
			
			return mpropHuman;
		}		

		private void itemsAdded (List<? extends XMPModel> lstData) {
			for (XMPModel xmp : lstData)
				getItems().add (new XMPMenuItem (xmp));
		}
		
		private void itemsRemoved (List<? extends XMPModel> lstData) {
			for (XMPModel xmp : lstData) {
				for (MenuItem itm : getItems()) {
					// Every item in this menu is assumed to be an XMPMenuItem, and only the first
					// one equal to the model is removed.
					if (((XMPMenuItem) itm).getModel().equals (xmp)) {
						getItems().remove (itm);
						break;
					}
				}
			}
		}
		
		private StringProperty namespaceProperty() {
			if (mpropNS == null)
				mpropNS = new SimpleStringProperty (this, "namespace", "");
			return mpropNS;
		}
	}
	
	public class XMPMenuItem extends MenuItem {
		
		private ObjectProperty<XMPModel> mpropModel;
		
		
		public XMPMenuItem (XMPModel mod) {
			modelProperty().set (mod);
			
			// Selecting the menu item sets the outer combo box's value to this item's model.
			setOnAction (evt -> {
					setValue (getModel());
				});
		}
		
		
		public XMPModel getModel() {
			return modelProperty().get();
		}
		
		private ObjectProperty<XMPModel> modelProperty() {
			if (mpropModel == null) {
				mpropModel = new SimpleObjectProperty (this, "model");
				
				// The label is the property's human name, set whenever the model changes, as in
				// the constructor.
				mpropModel.addListener((observable, oldValue, newValue) -> {
								setText (newValue == null ? "" : newValue.getPropertyHumanName());
							});
			}
			
			return mpropModel;
		}
	}
}
