/*
 * Holds a workflow map: a list of components, a list of links, a list of component ID entries, and
 * a layout XML property. Each component added to the list is synchronized with the server copy
 * that has the same VCID, found through the util held in workflowComponentUtilProperty. Components
 * with no server copy wait in an unsynced list. Setting a new util moves the manager listener to
 * it and retries the waiting components. Manager events then copy server changes into matching
 * local components and drop local components that the server removed.
 */
package se.obmevo.corbit.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;

import se.obmevo.core.AVersionModel;
import se.obmevo.core.LUtil;
import se.obmevo.util.LogUtil;

public class WorkflowMapModel extends AVersionModel 
{
	private static final long serialVersionUID = 1L;
	
	// MODEL PROPERTIES
	
	public static final String P_WCMP_LIST = "workflowComponentList";
	public static final String P_WCMP_LINK_LIST = "workflowComponentLinkList";
	public static final String P_WCMP_ID_LIST = "workflowComponentIDList";
	
	public static final String P_WORKFLOW_LAYOUT_XML = "xml-workflowLayoutXML";
	
	/**
	 * Transient helpers are not serialized. Each one has a getter that creates its object when the
	 * field is null.
	 */
	private transient ObjectProperty<IWComponentUtil> mpropWComponentUtil;
	private transient WComponentManagerListener mlistenerWComponentManager;
	private transient ListChangeListener<IWComponentModel> mlistenerWC;
	/**
	 * Components whose last synchronization found no server model. They are retried whenever the
	 * util property changes.
	 */
	private transient List<IWComponentModel> mlstUnsynced;

	
	public WorkflowMapModel()
	{
		// The listener is attached before existing items are processed, so later additions also
		// reach wcAdded. At this point the util property holds no value, so every item already
		// present goes into the unsynced list.
		getWorkflowItems().addListener(getListenerWC());
		
		if (!getWorkflowItems().isEmpty()) wcAdded(getWorkflowItems());
	}
	
	
	@Override
	protected void checkModelPropertiesImpl()
	{
		String strOld = null;
		
		super.checkModelPropertiesImpl();
		// Convert property names used by older model versions
		strOld = getModelProperty("xml-list." + P_WCMP_LIST, "");
		if (strOld.length() > 0)
		{
			// The old value is copied only when the new key is still empty, so a value already
			// stored under the new name wins. The old key is removed in either case.
			if (getModelProperty("xmllist-" + P_WCMP_LIST, "").isEmpty()) setModelProperty("xmllist-" + P_WCMP_LIST, strOld, false);
			removeModelProperty("xml-list." + P_WCMP_LIST);
		}
		strOld = getModelProperty("xml-list." + P_WCMP_LINK_LIST, "");
		if (strOld.length() > 0)
		{
			if (getModelProperty("xmllist-" + P_WCMP_LINK_LIST, "").isEmpty()) setModelProperty("xmllist-" + P_WCMP_LINK_LIST, strOld, false);
			removeModelProperty("xml-list." + P_WCMP_LINK_LIST);
		}
		strOld = getModelProperty("workflowLayoutXML", "");
		if (strOld != null && strOld.length() > 0)
		{
			if (getModelProperty(P_WORKFLOW_LAYOUT_XML, "").isEmpty()) setModelProperty(P_WORKFLOW_LAYOUT_XML, strOld, false);
			removeModelProperty("workflowLayoutXML");
		}
		
		// Clean up duplicated links
		boolean fHasInitial = false;
		List<WorkflowMapLinkModel> lstDelete = new ArrayList<WorkflowMapLinkModel>();
		// Keeps the first link whose source connector is "INITIAL" and marks every later one. With
		// three such links, two are removed.
		for (WorkflowMapLinkModel link : getWorkflowLinks())
		{
			if ("INITIAL".equals(link.getSourceConnectorUID()))
			{
				if (fHasInitial) lstDelete.add(link);
				fHasInitial = true;
			}
		}
		
		if (!lstDelete.isEmpty())
		{
			LUtil.log(Level.SEVERE, "Workflow map had multiple initial links, removes some");
			getWorkflowLinks().removeAll(lstDelete);
		}
		
		strOld = null;
	}
	
	
	@Override
	protected Object createListItem(String strKey, String strIdentifier)
	{
		// Builds an empty item for the given list key. A component item needs the util to create
		// an instance from the identifier. Without a util, or when creation fails, the base class
		// decides.
		if (P_WCMP_LINK_LIST.equals(strKey)) return(new WorkflowMapLinkModel());
		if (P_WCMP_ID_LIST.equals(strKey)) return(new WorkflowComponentIDModel());
		if (P_WCMP_LIST.equals(strKey) && getWorkflowComponentUtil() != null)
		{
			try {return(getWorkflowComponentUtil().createWComponent(strIdentifier));}
			catch (ReflectiveOperationException e) {LUtil.log(Level.SEVERE, "Could not create workflow component of identifier " + strIdentifier, e);}
		}
		
		return(super.createListItem(strKey, strIdentifier));
	}
	
	
	private ListChangeListener<? super IWComponentModel> getListenerWC() 
	{
		// Created once and kept, so the same instance stays attached to the items list. A replace
		// arrives as one change with both added and removed items, so both branches can run for
		// it.
		if (mlistenerWC == null)
		{
			mlistenerWC = new ListChangeListener<IWComponentModel>() 
			{
				@Override
				public void onChanged(Change<? extends IWComponentModel> c) 
				{
					while (c.next())
					{
						if (!c.getAddedSubList().isEmpty()) wcAdded(c.getAddedSubList());
						if (!c.getRemoved().isEmpty()) wcRemoved(c.getRemoved());
					}
				}
			};
		}
		
		return(mlistenerWC);
	}
	
	
	private WComponentManagerListener getListenerWComponentManager() 
	{
		// Cached, so that removing it from an old util passes the same instance that was added to
		// it.
		if (mlistenerWComponentManager == null)
		{
			mlistenerWComponentManager =  new WComponentManagerListener() 
			{
				// Class events and add events need no action here.
				@Override public void workflowComponentClassAdded(String strClassID) {}
				@Override public void workflowComponentClassRemoved(String strClassID) {}
				
				@Override 
				public void workflowComponentAdded(IWComponentModel mod) {}
				
				
				@Override
				public void workflowComponentChanged(IWComponentModel mod) 
				{
					// Copies the changed model into every local component with the same VCID, with
					// setSilent(true) around the copies.
					setSilent(true);
					for (IWComponentModel modLocal : getWorkflowItems())
					{
						if (modLocal.getVCID().equals(mod.getVCID())) synchronizeModel(modLocal, mod);
					}
					setSilent(false);
				}

				
				@Override
				public void workflowComponentRemoved(IWComponentModel mod) 
				{
					// Matches are collected first and removed afterwards, because removing while
					// iterating would throw ConcurrentModificationException. The removal then
					// reaches wcRemoved through the list listener.
					List<IWComponentModel> lstRemove = new ArrayList<>();
					for (IWComponentModel wc : getWorkflowItems())
					{
						if (wc.getVCID().equals(mod.getVCID())) lstRemove.add(wc);
					}
					getWorkflowItems().removeAll(lstRemove);
				}	
			};
		}
		return(mlistenerWComponentManager);
	}
	
	
	@Override
	protected String getListItemIdentifier(String strKey, Object item)
	{
		// Component items are identified by class ID. createListItem receives an identifier for
		// the same key and passes it to createWComponent.
		if (P_WCMP_LIST.equals(strKey)) return(((IWComponentModel) item).getClassID());
		return(super.getListItemIdentifier(strKey, item));
	}
	
	
	private List<IWComponentModel> getListUnsync()
	{
		if (mlstUnsynced == null) mlstUnsynced = new ArrayList<>();
		return(mlstUnsynced);
	}
	
	
	@Override
	protected Class<?> getPropertyListClass(String strKey)
	{
		if (P_WCMP_LINK_LIST.equals(strKey)) return(WorkflowMapLinkModel.class);
		if (P_WCMP_ID_LIST.equals(strKey)) return(WorkflowComponentIDModel.class);
		if (P_WCMP_LIST.equals(strKey)) return(IWComponentModel.class);
		return(super.getPropertyListClass(strKey));
	}
	
	
	/**
	 * Adds the ID entry of a component placed in this map.
	 */
	public void addWorkflowItem(String strVCID, String strVIID, String strClassID)
	{
		getWorkflowItemIDs().add(new WorkflowComponentIDModel(strVCID, strVIID, strClassID));
	}
	
	
	protected IWComponentModel getServerModel(IWComponentModel mod)
	{
		// Null when no util is set or when the util has no model with this VCID.
		IWComponentModel modServer = getWorkflowComponentUtil() == null ? 
				null : getWorkflowComponentUtil().getModelWithVCID(mod.getVCID());
		if (modServer == null) return(null);
		return(modServer);
	}
	
	
	private IWComponentUtil getWorkflowComponentUtil() 
	{
		return(workflowComponentUtilProperty().get());
	}
	
	
	/**
	 * Stores a list again after its items were changed in place, so the stored XML and the
	 * listeners follow.
	 */
	public void forceListUpdate(String strKey)
	{
		setList(strKey, new ArrayList<>(getList(strKey)));
	}
	
	
	public ObservableList<IWComponentModel> getWorkflowItems() 
	{
		return(getList(P_WCMP_LIST));
	}
	
	
	/**
	 * The ID entries (VCID, VIID, class ID) of the components placed in this map.
	 */
	public ObservableList<WorkflowComponentIDModel> getWorkflowItemIDs()
	{
		return(getList(P_WCMP_ID_LIST));
	}
	
	
	public IWComponentModel getWorkflowItemWithVIID(String strVIID)
	{
		// Returns the first component with this VIID, or null for a null VIID or no match.
		if (strVIID != null) for (IWComponentModel mod : getWorkflowItems()) if (strVIID.equals(mod.getVIID())) return(mod);
		return(null);
	}
	
	
	public String getWorkflowMapLayoutXML()
	{
		return(getModelProperty(P_WORKFLOW_LAYOUT_XML, ""));
	}
	
	
	public ObservableList<WorkflowMapLinkModel> getWorkflowLinks()
	{
		return(getList(P_WCMP_LINK_LIST));
	}
	
	
	public boolean hasComponentWithVCID(String strVCID)
	{
		// Locks the items list while scanning and returns true on the first VCID match.
		synchronized(getWorkflowItems())
		{
			for (IWComponentModel item : getWorkflowItems())
			{
				if (item.getVCID().equals(strVCID)) return(true);
			}
		}
		
		return(false);
	}
	
	
	public void removeWorkflowItemWithVIID(String strVIID)
	{
		// Iterates a copy; indexes into the live list are shifted by the number already removed
		int iRemoved = 0;
		List<IWComponentModel> lstData = new ArrayList<>();
		lstData.addAll(getWorkflowItems());
		
		synchronized(getWorkflowItems())
		{
			for (int i = 0, iM = lstData.size();i < iM;i++)
			{
				if (lstData.get(i).getVIID().equals(strVIID))
				{
					// Example: a copy [A, B, C] in which A and C match removes live index 0, then
					// live index 2 - 1 = 1, which is C once A is gone. Each removal fires the list
					// listener and so wcRemoved.
					getWorkflowItems().remove(i - iRemoved);
					iRemoved++;
				}
			}
		}
		lstData = null;
	}
	
	
	public void setWorkflowLayoutXML(String strLayoutXML) 
	{
		setModelProperty(P_WORKFLOW_LAYOUT_XML, strLayoutXML, false);
	}
	
	
	public void setWorkflowLayoutXML(Element elLayout) 
	{
		// A TransformerException only prints its stack trace, and the caller receives no
		// exception.
		try {setModelProperty(P_WORKFLOW_LAYOUT_XML, elLayout, false);}
		catch (TransformerException e) {e.printStackTrace();}
	}
	
	
	private void synchronizeModel(IWComponentModel modLocal, IWComponentModel modServer)
	{
		String strVIID = null;
		boolean fUnsynced = false;
		
		// Removing first and re-adding only on failure means this method never lists a component
		// as unsynced more than once. The flag records whether it had been waiting.
		fUnsynced = getListUnsync().remove(modLocal);
		if (modServer != null) 
		{
			strVIID = modLocal.getVIID();
						
			try 
			{
				modLocal.setXML(modServer.toXML());
				
				// Logs only for components that had been waiting in the unsynced list, not for
				// every routine update.
				if (fUnsynced) log(Level.FINER, 
						LogUtil.wrapCollapsible("Synchronized component <i>[" + modLocal.getCategory() + 
								"]</i>: " + modLocal.getName(), modLocal.toHTMLString()));
			}
			catch (IOException e) {log(Level.WARNING, "Could not synchronize workflow component " + modLocal.getName(), e);}
			
			// Keep the local instance id after taking over the server model
			modLocal.setSilent(true);
			modLocal.setVIID(strVIID);
			modLocal.setSilent(false);
		}
		else getListUnsync().add(modLocal);
		
		strVIID = null;
	}
	
	
	@Override
	public String toString()
	{
		// Debug listing of each component's name and VIID, and of each link's source connector
		// with its source and destination VIIDs.
		StringBuffer sb = new StringBuffer("WM components");
		
		for (IWComponentModel mod : getWorkflowItems())
		{
			sb.append("\n\t - ").append(mod.getName() + " [" + mod.getVIID() + "]");
		}
		
		sb.append("\n\nLinks ");
		for (WorkflowMapLinkModel mod : getWorkflowLinks())
		{
			sb.append("\n\t - ").append(mod.getSourceConnectorUID() + "; " + mod.getSourceComponentVIID() + 
					" - " + mod.getDestinationComponentVIID());
		}
		
		return(sb.toString());
	}
	
	
	final protected void wcAdded(List<? extends IWComponentModel> lstData)
	{
		for (IWComponentModel wc : lstData)
		{
			// Each added component is looked up on the server by VCID. With no util or no match,
			// it joins the unsynced list.
			synchronizeModel(wc, getServerModel(wc));
		}
	}
	
	
	protected void wcRemoved(List<? extends IWComponentModel> lstData)
	{
		for (IWComponentModel wc : lstData)
		{
			// Only logs each removed component's category, name and HTML details.
			log(Level.FINER, LogUtil.wrapCollapsible("Removes component " + wc.getCategory() + ": " + wc.getName(), wc.toHTMLString()));
		}
	}

	
	public ObjectProperty<IWComponentUtil> workflowComponentUtilProperty() 
	{
		if (mpropWComponentUtil == null)
		{
			mpropWComponentUtil = new SimpleObjectProperty<>(this, "workflow component util");
			mpropWComponentUtil.addListener((observable, oldV, newV) ->
			{
				// The manager listener moves from the old util to the new one, so manager events
				// come only from the current util.
				if (oldV != null) oldV.removeWComponentManagerListener(getListenerWComponentManager());
				if (newV != null) newV.addWComponentManagerListener(getListenerWComponentManager());
				
				// Works on a copy because synchronizeModel removes from, and may re-add to, the
				// unsynced list during the loop. With a null new util, every component fails again
				// and stays unsynced.
				List<IWComponentModel> lstSync = new ArrayList<>();
				lstSync.addAll(getListUnsync());
				for (IWComponentModel mod : lstSync) synchronizeModel(mod, getServerModel(mod));
				lstSync = null;
			});
		}
		
		return(mpropWComponentUtil);
	}
}
