/*
 * Builds a client-side copy of a handling from a HandlingModel. It takes the handling's string
 * properties (all but the lazy handling queue), its database ID, a VCID made from workflow and
 * object ID, and the source item's formatted XML. Later it rebuilds the source item from that XML
 * on first use and caches it until the XML property is set again. Equality rests on the database
 * ID once both sides have one, and otherwise on the VCID. toJSON and fromJSON carry the same
 * property map as strings.
 */
package se.obmevo.corbit.common;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.portfolio.PortfolioAssetModel;
import se.obmevo.core.AVersionModel;
import se.obmevo.core.LUtil;
import se.obmevo.core.email.LEmailData;
import se.obmevo.core.ftp.LFtpFile;
import se.obmevo.util.StringUtil;

/**
 * What the clients see of a handling: the stored values of the handling model and its source
 * item's XML, sent as XML (broadcast) or JSON (web API).
 */
public class HandlingTransferModel extends AVersionModel
{
	private static final long serialVersionUID = 1L;
	
	public static final String P_SOURCE_OBJECT_XML = "sourceObjectXML";
	
	private transient IItemWrapper mobjSource;
	/**
	 * True once getSourceObject has parsed the current XML, even if the parse failed, so a bad XML
	 * is not parsed again on every call.
	 */
	private transient boolean mfSourceRead;
	
	
	public HandlingTransferModel()
	{
	}
	
	
	public HandlingTransferModel(HandlingModel handler)
	{
		this(handler, null);
	}
	
	
	/**
	 * @param logger logs details of the transfer when given
	 */
	public HandlingTransferModel(HandlingModel handler, Logger logger)
	{
		setSilent(true);
		for (Map.Entry<String, String> entry : handler.getModelProperties().entrySet())
		{
			// The stored handling-queue XML stays on the server and is not copied into the
			// transfer.
			if (!HandlingModel.P_LAZY_HANDLING_QUEUE.equals(entry.getKey())) setModelProperty(entry.getKey(), entry.getValue(), true);
		}
		setDatabaseID(handler.getDatabaseID());
		// Workflow "wf1" with object "obj7" gives the VCID "wf1-obj7", which equals and hashCode
		// use.
		setVCID(handler.getWorkflowVCID() + "-" + handler.getObjectID());
		if (handler.getSourceObject() != null)
		{
			// If the item cannot be written as XML, the model is still built without a source XML,
			// so getSourceObject returns null. The failure is logged only when a logger was given.
			try {setModelProperty(P_SOURCE_OBJECT_XML, StringUtil.formatXML(handler.getSourceObject().toXML()), true);}
			catch (Exception e) {if (logger != null) logger.log(Level.WARNING, "Could not add source object of " + handler.getName(), e);}
		}
		setSilent(false);
		if (logger != null) logger.log(Level.FINEST, "Transfer model of handler " + handler.getName());
	}
	
	
	/**
	 * A handling sent as JSON by toJSON.
	 */
	public static HandlingTransferModel fromJSON(JSONObject json)
	{
		HandlingTransferModel mod = new HandlingTransferModel();
		mod.setSilent(true);
		// Every key is copied as a string, with "" when a value is not a string.
		for (String strKey : json.keySet()) mod.setModelProperty(strKey, json.optString(strKey, ""), true);
		mod.setSilent(false);
		return mod;
	}
	
	
	/**
	 * Same handling: the same database ID, or before it is stored the same VCID (workflow and
	 * object).
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof HandlingTransferModel)) return false;
		HandlingTransferModel mod = (HandlingTransferModel) obj;
		// IDs 12 and 12 are equal and 12 and 13 are not, whatever the VCIDs. If either ID is 0,
		// the VCIDs decide.
		if (getDatabaseID() > 0 && mod.getDatabaseID() > 0) return getDatabaseID() == mod.getDatabaseID();
		return getVCID().equals(mod.getVCID());
	}
	
	
	@Override
	public int hashCode()
	{
		return getVCID().hashCode();
	}
	
	
	public PortfolioAssetModel getAsset()
	{
		return getSourceObject() instanceof PortfolioAssetModel ? (PortfolioAssetModel) getSourceObject() : null;
	}
	
	
	public long getDetectedTime()
	{
		return getLong(HandlingModel.P_DETECTED_TIME);
	}
	
	
	public LEmailData getEmail()
	{
		return getSourceObject() instanceof LEmailData ? (LEmailData) getSourceObject() : null;
	}
	
	
	public FTFile getFile()
	{
		return getSourceObject() instanceof FTFile ? (FTFile) getSourceObject() : null;
	}
	
	
	public LFtpFile getFTPFile()
	{
		return getSourceObject() instanceof LFtpFile ? (LFtpFile) getSourceObject() : null;
	}
	
	
	public long getHandlingEndTime()
	{
		return getLong(HandlingModel.P_HANDLING_END_TIME);
	}
	
	
	public long getHandlingStartTime()
	{
		return getLong(HandlingModel.P_HANDLING_START_TIME);
	}
	
	
	public long getLength()
	{
		return getLong(HandlingModel.P_LENGTH);
	}
	
	
	private long getLong(String strKey)
	{
		// A missing or unparsable value gives 0.
		try {return Long.parseLong(getModelProperty(strKey, "0").trim());}
		catch (NumberFormatException e) {return 0;}
	}
	
	
	public String getObjectID()
	{
		return getModelProperty(HandlingModel.P_OBJECT_ID, "");
	}
	
	
	/**
	 * The handled item rebuilt from its XML, null when there is none.
	 */
	private synchronized IItemWrapper getSourceObject()
	{
		if (!mfSourceRead)
		{
			// The flag is set before parsing, so an empty or failing XML leaves null cached.
			mfSourceRead = true;
			mobjSource = null;
			String strXML = getModelProperty(P_SOURCE_OBJECT_XML, "");
			if (!strXML.isBlank())
			{
				try {mobjSource = ItemWrapperUtil.getItem(StringUtil.getXMLRootElement(strXML));}
				catch (Exception e) {LUtil.log(Level.WARNING, "Could not read handled item", e);}
			}
		}
		return mobjSource;
	}
	
	
	public HandlingStatus getStatus()
	{
		// The value is matched by number or name; unknown or missing values read as QUEUED.
		HandlingStatus status = HandlingStatus.parse(getModelProperty(HandlingModel.P_STATUS, ""));
		return status == null ? HandlingStatus.QUEUED : status;
	}
	
	
	public long getSuspensionEndTime()
	{
		return getLong(HandlingModel.P_SUSPENSION_END_TIME);
	}
	
	
	public String getWorkflowVCID()
	{
		return getModelProperty(HandlingModel.P_WORKFLOW_VCID, "");
	}
	
	
	@Override
	protected void modelPropertySet(String strKey, String strValue, boolean fMoreUpdates)
	{
		super.modelPropertySet(strKey, strValue, fMoreUpdates);
		// Setting new source XML clears the cache, so the next getSourceObject parses it again.
		if (P_SOURCE_OBJECT_XML.equals(strKey)) mfSourceRead = false;
	}
	
	
	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		// Null values are written as "", so after fromJSON they come back as "" and not as null.
		for (Map.Entry<String, String> entry : getModelProperties().entrySet()) json.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
		return json;
	}
}
