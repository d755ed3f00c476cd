package se.obmevo.corbit.common;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.logging.Level;

import javafx.collections.ObservableList;

import org.w3c.dom.Element;

import se.obmevo.bucket.BucketString;
import se.obmevo.bucket.IBucketItem;
import se.obmevo.core.LUtil;
import se.obmevo.core.layout.ILayoutComponent;
import se.obmevo.core.layout.ILayoutComponentModel;
import se.obmevo.util.StringUtil;

/**
 * The setup of a workflow: name, description, workflow map, workflow buckets and the advanced
 * settings (auto activation, cache, concurrent handling, suspension timeout).
 */
public class WorkflowSetupModel extends AGeneralTransferModel<WorkflowSetupModel, WorkflowSetupModel> implements WorkflowMapHolder
{
	private static final long serialVersionUID = 1L;
	
	public static final String P_AUTO_ACTIVATE = "autoActivate";
	public static final String P_PREFERRED_AUTO_ACTIVATE = "preferredAutoActivate";
	public static final String P_USING_CACHE = "usingCache";
	public static final String P_MAX_CONCURRENT_HANDLING = "maxConcurrentHandling";
	public static final String P_SUSPENSION_TIMEOUT = "suspensionTimeout";
	public static final String P_BUCKET_LIST = "bucketList";
	public static final String P_WORKFLOW_MAP = "xml-workflowMap";
	
	/** The map read from, or written to, P_WORKFLOW_MAP. */
	private transient WorkflowMapModel mmap;
	private transient boolean mfWritingMap;
	/** Writes the map into the stored map XML whenever the map changes. */
	private transient PropertyChangeListener mlistenerMap;
	
	
	/**
	 * Takes over a value entered in the import wizard (model property "text" of text inputs,
	 * "selected" of switches): name, description, activation on start, use of cache, and the value
	 * of the workflow bucket of a row ("bucket." + row index).
	 */
	public void applyTransferChange(ILayoutComponent<?> input)
	{
		ILayoutComponentModel mod = input.getLayoutModel();
		String strText = mod.getModelProperty("text", null);
		boolean fSelected = "true".equals(mod.getModelProperty("selected", "false"));
		String strKey = mod.getInputReferenceUID();
		
		switch (strKey)
		{
		case "general.name": if (strText != null) setName(strText); break;
		case "general.description": if (strText != null) setDescription(strText); break;
		case "workflow.activateOnStart": setAutoActivate(fSelected); break;
		case "workflow.useCache": setUsingCache(fSelected); break;
		default:
			if (strKey.startsWith("bucket.") && strText != null)
			{
				int iRow = Integer.parseInt(strKey.substring(7));
				if (iRow < getWorkflowBuckets().size()) setWorkflowBucket(getWorkflowBuckets().get(iRow).getKey(), new BucketString(strText));
			}
			break;
		}
	}
	
	
	@Override
	protected Object createListItem(String strKey, String strIdentifier)
	{
		if (P_BUCKET_LIST.equals(strKey)) return new WorkflowBucketModel();
		return super.createListItem(strKey, strIdentifier);
	}
	
	
	@Override
	protected Class<?> getPropertyListClass(String strKey)
	{
		if (P_BUCKET_LIST.equals(strKey)) return WorkflowBucketModel.class;
		return super.getPropertyListClass(strKey);
	}
	
	
	public int getMaxConcurrentHandling()
	{
		try {return Integer.parseInt(getModelProperty(P_MAX_CONCURRENT_HANDLING, "1").trim());}
		catch (NumberFormatException e) {return 1;}
	}
	
	
	/**
	 * Time in ms a suspended handling waits before it is tried again.
	 */
	public long getSuspensionTimeout()
	{
		try {return Long.parseLong(getModelProperty(P_SUSPENSION_TIMEOUT, "300000").trim());}
		catch (NumberFormatException e) {return 300000L;}
	}
	
	
	/**
	 * The value of the workflow bucket with the key, null when there is none.
	 */
	public IBucketItem getWorkflowBucket(String strKey)
	{
		for (WorkflowBucketModel bucket : getWorkflowBuckets()) if (bucket.getKey().equals(strKey)) return bucket.getValue();
		return null;
	}
	
	
	public ObservableList<WorkflowBucketModel> getWorkflowBuckets()
	{
		return getList(P_BUCKET_LIST);
	}
	
	
	/**
	 * The workflow map, read from the stored map XML on first use (an empty map when there is
	 * none).
	 */
	@Override
	public synchronized WorkflowMapModel getWorkflowMap()
	{
		if (mmap == null)
		{
			WorkflowMapModel map = new WorkflowMapModel();
			String strXML = getModelProperty(P_WORKFLOW_MAP, "");
			if (!strXML.isBlank())
			{
				try {map.setXML(StringUtil.getXMLRootElement(strXML));}
				catch (Exception e) {LUtil.log(Level.SEVERE, "Could not read workflow map of workflow " + getName(), e); return map;}
			}
			setMap(map);
		}
		return mmap;
	}
	
	
	/**
	 * Whether a component with the VCID is placed in the workflow's map.
	 */
	public boolean hasComponentWithVCID(String strVCID)
	{
		for (WorkflowComponentIDModel wcid : getWorkflowMap().getWorkflowItemIDs()) if (wcid.getVCID().equals(strVCID)) return true;
		return false;
	}
	
	
	public boolean isAutoActivate()
	{
		return "true".equals(getModelProperty(P_AUTO_ACTIVATE, "false"));
	}
	
	
	public boolean isPreferredAutoActivate()
	{
		return "true".equals(getModelProperty(P_PREFERRED_AUTO_ACTIVATE, "false"));
	}
	
	
	public boolean isUsingCache()
	{
		return "true".equals(getModelProperty(P_USING_CACHE, "false"));
	}
	
	
	/**
	 * A new stored map XML (set from outside, e.g. by setXML) replaces the map read before, ahead of
	 * the change event, so that its listeners read the new map.
	 */
	@Override
	protected void modelPropertySet(String strKey, String strValue, boolean fMoreUpdates)
	{
		if (P_WORKFLOW_MAP.equals(strKey) && !mfWritingMap) setMap(null);
		super.modelPropertySet(strKey, strValue, fMoreUpdates);
	}
	
	
	public void setAutoActivate(boolean fAutoActivate)
	{
		setModelProperty(P_AUTO_ACTIVATE, fAutoActivate ? "true" : "false", false);
	}
	
	
	public void setMaxConcurrentHandling(int iMax)
	{
		setModelProperty(P_MAX_CONCURRENT_HANDLING, "" + iMax, false);
	}
	
	
	public void setPreferredAutoActivate(boolean fPreferred)
	{
		setModelProperty(P_PREFERRED_AUTO_ACTIVATE, fPreferred ? "true" : "false", false);
	}
	
	
	public void setSuspensionTimeout(long lTimeout)
	{
		setModelProperty(P_SUSPENSION_TIMEOUT, "" + lTimeout, false);
	}
	
	
	public void setUsingCache(boolean fUsingCache)
	{
		setModelProperty(P_USING_CACHE, fUsingCache ? "true" : "false", false);
	}
	
	
	/**
	 * Sets the value of a workflow bucket, adding the bucket when the key is new.
	 */
	public void setWorkflowBucket(String strKey, IBucketItem value)
	{
		for (WorkflowBucketModel bucket : getWorkflowBuckets())
		{
			if (bucket.getKey().equals(strKey))
			{
				bucket.setValue(value);
				return;
			}
		}
		getWorkflowBuckets().add(new WorkflowBucketModel(strKey, value));
	}
	
	
	public synchronized void setWorkflowMap(WorkflowMapModel map)
	{
		setMap(map);
		writeMap();
	}
	
	
	private void setMap(WorkflowMapModel map)
	{
		if (mlistenerMap == null) mlistenerMap = evt -> writeMap();
		if (mmap != null) mmap.removePropertyChangeListener(mlistenerMap);
		mmap = map;
		if (mmap != null) mmap.addPropertyChangeListener(mlistenerMap);
	}
	
	
	/**
	 * The current map is written into the stored map XML first.
	 */
	@Override
	public Element toXML() throws IOException
	{
		writeMap();
		return super.toXML();
	}
	
	
	private synchronized void writeMap()
	{
		if (mmap == null) return;
		mfWritingMap = true;
		try {setModelProperty(P_WORKFLOW_MAP, mmap.toXML(), true);}
		catch (Exception e) {LUtil.log(Level.SEVERE, "Could not store workflow map of workflow " + getName(), e);}
		finally {mfWritingMap = false;}
	}
}
