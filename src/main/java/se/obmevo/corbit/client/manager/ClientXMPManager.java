/*
 * Holds the client's XMP property models in a single observable list and answers lookups by
 * prefix, by prefixed name, or by namespace URI and property name. The lookups and the internal
 * update and remove methods lock on the list object while scanning it. Updating an existing entry
 * copies the new model's XML into it rather than replacing the object.
 */
package se.obmevo.corbit.client.manager;

import java.io.IOException;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.xmp.XMPModel;
import se.obmevo.xmp.IXMPManager;
import se.obmevo.xmp.IXMPModel;

public class ClientXMPManager implements IXMPManager {

	private ObservableList<IXMPModel> mlstXMPData;
	
	@Override
	public synchronized ObservableList<IXMPModel> allXMP() {
		if(mlstXMPData==null) {
			mlstXMPData = FXCollections.observableArrayList(); 
		}
		return mlstXMPData;
	}

	/**
	 * Returns the namespace URI of the first model with this prefix, or an empty string when none
	 * matches.
	 */
	public String getNamespaceURIForPrefix(String strPrefix) {
		synchronized(allXMP()) {
			for(IXMPModel modTmp : allXMP()) {
				if(modTmp.getPrefix().equals(strPrefix)) {
					return modTmp.getNamespaceURI(); 
				}
			}		
		}
		
		return ""; 
	}
	
	public IXMPModel getXMP(String strProperty) {
		synchronized(allXMP()) {
			for(IXMPModel modTmp : allXMP()) {
				if(modTmp.getPrefixAndName().equals(strProperty)) {
					return modTmp; 
				}
			}		
		}
		
		return null;
	}
	
	/**
	 * Both the namespace URI and the property name must match; the first model matching both is
	 * returned, or null.
	 */
	public IXMPModel getXMP(String strNamespace, String strProperty) {
		synchronized(allXMP()) {
			for(IXMPModel modTmp : allXMP()) {
				if(modTmp.getNamespaceURI().equals(strNamespace) && modTmp.getPropertyName().equals(strProperty)) {
					return modTmp; 
				}
			}		
		}
		
		return null;
		
	}

	public XMPModel removeItem(String strVCID, int iUserID) 
			throws SQLException, TransformerException, IOException 
	{
		
		return null; 
	}

	/**
	 * Matches on VCID, casting each entry to XMPModel. Returning right after the removal leaves
	 * the loop before the iterator advances over the changed list.
	 */
	protected XMPModel removeItemInternally(String strVCID) {
		synchronized(allXMP()) {
			for(IXMPModel modTmp : allXMP()) {
				if(((XMPModel)modTmp).getVCID().equals(strVCID)) {
					allXMP().remove(modTmp); 
					return (XMPModel) modTmp; 
				}
			}
		}
		return null;
	}

	public IXMPModel updateItem(IXMPModel mod, int iUserID) 
			throws SQLException, TransformerException, IOException 
	{
		XMPModel modSaved = null; 
		
		return modSaved;
	}

	/**
	 * An entry with the same VCID keeps its identity in the list and takes the given model's XML;
	 * if toXML throws, the error is printed and the entry stays as it was. With no match, the
	 * given model itself is appended.
	 */
	protected void updateItemInternally(XMPModel mod) {
		synchronized(allXMP()) {
			boolean fExists = false; 
			for(IXMPModel modTmp : allXMP()) {
				if(((XMPModel)modTmp).getVCID().equals(mod.getVCID())) {
					fExists = true; 
					try {
						modTmp.setXML(mod.toXML());
					} catch (IOException e) {
						e.printStackTrace();
					} 
					break; 
				}						
			}
			if(!fExists) allXMP().add(mod); 
		}
	}
	
}
