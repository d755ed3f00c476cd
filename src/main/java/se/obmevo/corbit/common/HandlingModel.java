package se.obmevo.corbit.common;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import se.obmevo.IFileItem;
import se.obmevo.IItemWrapper;
import se.obmevo.LogListener;
import se.obmevo.bucket.BucketBoolean;
import se.obmevo.bucket.BucketElement;
import se.obmevo.bucket.BucketString;
import se.obmevo.bucket.IBucketItem;
import se.obmevo.corbit.common.portfolio.PortfolioAssetModel;
import se.obmevo.core.AVersionModel;
import se.obmevo.core.LUtil;
import se.obmevo.core.email.LEmailAttachment;
import se.obmevo.core.email.LEmailData;
import se.obmevo.core.ftp.LFtpFile;
import se.obmevo.util.StringUtil;

/**
 * The handling of one detected item (file, FTP file, email, asset) in a workflow: its times,
 * status, counters, buckets and local copies. The values that are stored are model properties;
 * the buckets are kept in memory and stored through getStrongBucketXML.
 */
public abstract class HandlingModel extends AVersionModel implements IDatabaseModel, LogListener
{
	private static final long serialVersionUID = 1L;
	
	public static final String P_OBJECT_ID = "objectID";
	public static final String P_LENGTH = "length";
	public static final String P_WORKFLOW_VCID = "workflowVCID";
	public static final String P_SOURCE_VCID = "sourceVCID";
	public static final String P_SOURCE_DETECTED_ITEM_UID = "sourceDetectedItemUID";
	public static final String P_DETECTED_TIME = "detectedTime";
	public static final String P_HANDLING_START_TIME = "handlingStartTime";
	public static final String P_HANDLING_END_TIME = "handlingEndTime";
	public static final String P_SUSPENSION_END_TIME = "suspensionEndTime";
	public static final String P_SUSPENSION_COUNT = "suspensionCount";
	public static final String P_STATUS = "status";
	public static final String P_ACTION_COUNT = "actionCount";
	public static final String P_ERROR = "error";
	public static final String P_ERROR_MARKED = "errorMarked";
	public static final String P_RESET_ERROR_TIME = "resetErrorTime";
	public static final String P_LAZY_HANDLING_QUEUE = "lazyHandlingQueue";
	
	private transient IItemWrapper mobjSource;
	private transient IHandlerManager mmanager;
	private transient Map<String, IBucketItem> mmapStrongBucket;
	private transient Map<String, Object> mmapWeakBucket;
	private transient Map<String, FTFile> mmapLocalFiles;
	private transient Map<String, Boolean> mmapLocalFilesRemoved;
	private transient List<File> mlstFilesToDelete;
	private transient boolean mfLogSilent;
	private transient boolean mfTemporary;
	
	
	public HandlingModel()
	{
	}
	
	
	public HandlingModel(String strWorkflowVCID, String strSourceVCID, IItemWrapper objSource, SourceDetectedItem detectedItem, IHandlerManager manager)
	{
		mmanager = manager;
		setSilent(true);
		setWorkflowVCID(strWorkflowVCID);
		setSourceVCID(strSourceVCID);
		mobjSource = objSource;
		if (objSource != null)
		{
			setHandlerObjectID(objSource.getObjectID());
			setName(objSource.getName());
			setLength(objSource.getLength());
		}
		if (detectedItem != null) setModelProperty(P_SOURCE_DETECTED_ITEM_UID, detectedItem.getUID(), true);
		setDetectedTime(detectedItem == null ? System.currentTimeMillis() : detectedItem.getDetectedTime());
		setStatus(HandlingStatus.QUEUED);
		setSilent(false);
	}
	
	
	public void addFileToDeleteAfterHandling(File file)
	{
		synchronized (getFilesToDelete())
		{
			getFilesToDelete().add(file);
		}
	}
	
	
	/**
	 * Ends the handling: files registered for deletion are deleted.
	 */
	public void close()
	{
		synchronized (getFilesToDelete())
		{
			for (File file : getFilesToDelete())
			{
				if (file.exists() && !file.delete()) log(Level.WARNING, "Could not delete temporary file " + file.getPath());
			}
			getFilesToDelete().clear();
		}
	}
	
	
	/**
	 * Compares the source object of this handling with another item: NOT_EQUAL for other objects
	 * (files and FTP files are the same object at the same path, other items by object ID); for
	 * the same object whether the modification times differ, and whether this handling's object is
	 * a strong ("not weak") reference. With fIgnoreModTime the times are not compared.
	 */
	public HandlerComparison compareWorkflowObject(IItemWrapper obj, boolean fIgnoreModTime)
	{
		if (obj == null || getSourceObject() == null || !getObjectKey(obj).equals(getObjectKey(getSourceObject()))) 
			return HandlerComparison.NOT_EQUAL;
		
		boolean fWeak = getSourceObject().isWeakReference();
		if (fIgnoreModTime || obj.getLastModified() == getSourceObject().getLastModified()) 
			return fWeak ? HandlerComparison.EQUAL : HandlerComparison.EQUAL_NOT_WEAK;
		return fWeak ? HandlerComparison.MOD_TIME_DIFF : HandlerComparison.MOD_TIME_DIFF_NOT_WEAK;
	}
	
	
	private static String getObjectKey(IItemWrapper obj)
	{
		String strKey = obj instanceof IFileItem ? ((IFileItem) obj).getFilePath() : obj instanceof LFtpFile ? ((LFtpFile) obj).getFilePath() : obj.getObjectID();
		return obj.getClass().getName() + ":" + strKey;
	}
	
	
	public int getActionCount()
	{
		return (int) getLong(P_ACTION_COUNT);
	}
	
	
	public PortfolioAssetModel getAsset()
	{
		return getSourceObject() instanceof PortfolioAssetModel ? (PortfolioAssetModel) getSourceObject() : null;
	}
	
	
	public long getDetectedTime()
	{
		return getLong(P_DETECTED_TIME);
	}
	
	
	public LEmailData getEmail()
	{
		return getSourceObject() instanceof LEmailData ? (LEmailData) getSourceObject() : null;
	}
	
	
	/**
	 * The error text of a handling marked as failed.
	 */
	public String getErrorMark()
	{
		return getModelProperty(P_ERROR, "");
	}
	
	
	/**
	 * The source file, when the item is a local file.
	 */
	public FTFile getFile()
	{
		return getSourceObject() instanceof FTFile ? (FTFile) getSourceObject() : null;
	}
	
	
	private List<File> getFilesToDelete()
	{
		if (mlstFilesToDelete == null) mlstFilesToDelete = new ArrayList<>();
		return mlstFilesToDelete;
	}
	
	
	public LFtpFile getFTPFile()
	{
		return getSourceObject() instanceof LFtpFile ? (LFtpFile) getSourceObject() : null;
	}
	
	
	public IHandlerManager getHandlerManager()
	{
		return mmanager;
	}
	
	
	public long getHandlingEndTime()
	{
		return getLong(P_HANDLING_END_TIME);
	}
	
	
	public long getHandlingStartTime()
	{
		return getLong(P_HANDLING_START_TIME);
	}
	
	
	public long getLength()
	{
		return getLong(P_LENGTH);
	}
	
	
	/**
	 * The locally saved attachments of the email item, null for other items.
	 */
	public List<File> getLocalAttachments()
	{
		if (getEmail() == null) return null;
		List<File> lst = new ArrayList<>();
		for (LEmailAttachment att : getEmail().getAttachments()) lst.add(new File(att.getLocalFilePath()));
		return lst;
	}
	
	
	/**
	 * The locally saved file of an attachment of the email item.
	 */
	public FTFile getLocalAttachmentFile(LEmailAttachment attachment)
	{
		return new FTFile(attachment.getLocalFilePath());
	}
	
	
	/**
	 * Local copies of FTP files, by the FTP file's object ID.
	 */
	protected Map<String, FTFile> getLocalFiles()
	{
		if (mmapLocalFiles == null) mmapLocalFiles = new HashMap<>();
		return mmapLocalFiles;
	}
	
	
	/**
	 * Whether the local copy of an FTP file (by object ID) has been removed.
	 */
	protected Map<String, Boolean> getLocalFilesRemoved()
	{
		if (mmapLocalFilesRemoved == null) mmapLocalFilesRemoved = new HashMap<>();
		return mmapLocalFilesRemoved;
	}
	
	
	/**
	 * The local copy of the FTP item, downloaded when missing.
	 */
	public FTFile getLocalFtpFile() throws IOException
	{
		return getLocalFtpFile(getFTPFile(), true);
	}
	
	
	/**
	 * The local copy of an FTP file, downloaded when missing and fDownloadMissing is set.
	 */
	public abstract FTFile getLocalFtpFile(LFtpFile fileFTP, boolean fDownloadMissing) throws IOException;
	
	
	private long getLong(String strKey)
	{
		try {return Long.parseLong(getModelProperty(strKey, "0").trim());}
		catch (NumberFormatException e) {return 0;}
	}
	
	
	public String getObjectID()
	{
		return getModelProperty(P_OBJECT_ID, "");
	}
	
	
	public String getObjectInfoHTML()
	{
		StringBuilder sb = new StringBuilder("<table class=\"table table-sm\"><tbody>");
		sb.append("<tr><th>Name</th><td>").append(StringUtil.htmlEscape(getName())).append("</td></tr>");
		sb.append("<tr><th>Object ID</th><td>").append(StringUtil.htmlEscape(getObjectID())).append("</td></tr>");
		sb.append("<tr><th>Database ID</th><td>").append(getDatabaseID()).append("</td></tr>");
		sb.append("<tr><th>Workflow</th><td>").append(StringUtil.htmlEscape(getWorkflowVCID())).append("</td></tr>");
		sb.append("<tr><th>Status</th><td>").append(getStatus()).append("</td></tr>");
		return sb.append("</tbody></table>").toString();
	}
	
	
	public long getResetErrorTime()
	{
		return getLong(P_RESET_ERROR_TIME);
	}
	
	
	public String getSourceDetectedItemUID()
	{
		return getModelProperty(P_SOURCE_DETECTED_ITEM_UID, "");
	}
	
	
	public IItemWrapper getSourceObject()
	{
		return mobjSource;
	}
	
	
	public String getSourceVCID()
	{
		return getModelProperty(P_SOURCE_VCID, "");
	}
	
	
	public HandlingStatus getStatus()
	{
		HandlingStatus status = HandlingStatus.parse(getModelProperty(P_STATUS, ""));
		return status == null ? HandlingStatus.QUEUED : status;
	}
	
	
	/**
	 * The object buckets of this handling, by key.
	 */
	public synchronized Map<String, IBucketItem> getStrongBucket()
	{
		if (mmapStrongBucket == null) mmapStrongBucket = new LinkedHashMap<>();
		return mmapStrongBucket;
	}
	
	
	public IBucketItem getStrongBucketValue(String strKey)
	{
		return getStrongBucket().get(strKey);
	}
	
	
	/**
	 * The object buckets as a "strongBucket" element, one "bucket" child (key, type, text) each.
	 */
	public Element getStrongBucketXML() throws IOException
	{
		Document doc = LUtil.getEmptyDocument("strongBucket");
		for (Map.Entry<String, IBucketItem> entry : strongBucketReadOnly().entrySet())
		{
			if (entry.getValue() == null) continue;
			Element el = doc.createElement("bucket");
			el.setAttribute("key", entry.getKey());
			el.setAttribute("type", entry.getValue() instanceof BucketBoolean ? "boolean" : entry.getValue() instanceof BucketElement ? "element" : "string");
			el.appendChild(doc.createTextNode(entry.getValue().toString()));
			doc.getDocumentElement().appendChild(el);
		}
		return doc.getDocumentElement();
	}
	
	
	public int getSuspensionCount()
	{
		return (int) getLong(P_SUSPENSION_COUNT);
	}
	
	
	public long getSuspensionEndTime()
	{
		return getLong(P_SUSPENSION_END_TIME);
	}
	
	
	/**
	 * In-memory values shared by the components during this handling (never stored).
	 */
	public synchronized Map<String, Object> getWeakBucket()
	{
		if (mmapWeakBucket == null) mmapWeakBucket = new HashMap<>();
		return mmapWeakBucket;
	}
	
	
	public Object getWeakBucketValue(String strKey)
	{
		return getWeakBucket().get(strKey);
	}
	
	
	public abstract LiveWorkflowModel getWorkflow();
	
	
	public String getWorkflowVCID()
	{
		return getModelProperty(P_WORKFLOW_VCID, "");
	}
	
	
	public boolean isErrorMarked()
	{
		return "true".equals(getModelProperty(P_ERROR_MARKED, "false"));
	}
	
	
	/**
	 * A temporary handling (e.g. for a source error) is not stored.
	 */
	public boolean isHandlerTemporary()
	{
		return mfTemporary;
	}
	
	
	/**
	 * No action was performed: the item passed no filter.
	 */
	public boolean isIgnored()
	{
		return getActionCount() == 0;
	}
	
	
	@Override
	public boolean isLogging(Level level)
	{
		return LUtil.isLogging(level);
	}
	
	
	public boolean isLogSilent()
	{
		return mfLogSilent;
	}
	
	
	@Override
	public void log(Level level, String strMessage)
	{
		log(level, strMessage, null);
	}
	
	
	@Override
	public void log(Level level, String strMessage, Throwable t)
	{
		if (!isLogSilent()) LUtil.log(level, strMessage, t);
	}
	
	
	public void markError(String strError)
	{
		setModelProperty(P_ERROR, strError, true);
		setModelProperty(P_ERROR_MARKED, "true", false);
		if (getHandlerManager() != null) getHandlerManager().handlerMarkedAsError(this, strError);
	}
	
	
	/**
	 * A removed file that is the handled file marks the source as removed; a removed local FTP
	 * copy is marked as removed.
	 */
	public void reportRemoved(FTFile file)
	{
		if (file == null) return;
		synchronized (getLocalFiles())
		{
			for (Map.Entry<String, FTFile> entry : getLocalFiles().entrySet())
			{
				if (entry.getValue() != null && file.getFilePath().equals(entry.getValue().getFilePath())) getLocalFilesRemoved().put(entry.getKey(), true);
			}
		}
		if (getFile() != null && file.getFilePath().equals(getFile().getFilePath())) getLocalFilesRemoved().put(getFile().getObjectID(), true);
	}
	
	
	public void setActionCount(int iCount)
	{
		setModelProperty(P_ACTION_COUNT, "" + iCount, false);
		if (getHandlerManager() != null) getHandlerManager().handlerActionCountSet(this, iCount);
	}
	
	
	public void setCurrentWorkflowComponent(IWComponentModel mod)
	{
		if (getHandlerManager() != null) getHandlerManager().handlerCurrentWCChanged(this, mod);
	}
	
	
	public void setDetectedTime(long lTime)
	{
		setModelProperty(P_DETECTED_TIME, "" + lTime, false);
	}
	
	
	/**
	 * A temporary handling (error handling of a source) reports to no handler manager, so it is
	 * neither cached nor taken in by the workflow's queue as a queued handling.
	 */
	public void setHandlerIsTemporary()
	{
		mfTemporary = true;
		mmanager = null;
	}
	
	
	public void setHandlerObjectID(String strObjectID)
	{
		setModelProperty(P_OBJECT_ID, strObjectID, false);
	}
	
	
	public void setHandlingEndTime(long lTime)
	{
		setModelProperty(P_HANDLING_END_TIME, "" + lTime, false);
	}
	
	
	/**
	 * The stored handling queues (XML of FTUtil.getItemQueueList), parsed on first use.
	 */
	public void setHandlingQueueLazily(String strXML)
	{
		setModelProperty(P_LAZY_HANDLING_QUEUE, strXML, false);
	}
	
	
	public void setHandlingStartTime(long lTime)
	{
		setModelProperty(P_HANDLING_START_TIME, "" + lTime, false);
	}
	
	
	public void setLength(long lLength)
	{
		setModelProperty(P_LENGTH, "" + lLength, false);
	}
	
	
	public void setLogSilent(boolean fSilent)
	{
		mfLogSilent = fSilent;
	}
	
	
	public void setResetErrorTime(long lTime)
	{
		setModelProperty(P_RESET_ERROR_TIME, "" + lTime, false);
		if (getHandlerManager() != null) getHandlerManager().handlerResetErrorTimeSet(this, lTime);
	}
	
	
	public void setSourceObject(IItemWrapper obj)
	{
		mobjSource = obj;
		if (getHandlerManager() != null) getHandlerManager().handlerSourceObjectSet(this, obj);
	}
	
	
	public void setSourceVCID(String strVCID)
	{
		setModelProperty(P_SOURCE_VCID, strVCID, false);
	}
	
	
	public void setStatus(HandlingStatus status)
	{
		setModelProperty(P_STATUS, status == null ? null : "" + status.getDBValue(), false);
	}
	
	
	/**
	 * Sets (or with null removes) an object bucket.
	 */
	public void setStrongBucketValue(String strKey, IBucketItem item)
	{
		synchronized (this)
		{
			if (item == null) getStrongBucket().remove(strKey);
			else getStrongBucket().put(strKey, item);
		}
		if (getHandlerManager() != null) getHandlerManager().handlerStrongBucketSet(this, strKey, item);
	}
	
	
	public void setStrongBucketValues(Map<String, IBucketItem> map)
	{
		for (Map.Entry<String, IBucketItem> entry : map.entrySet()) setStrongBucketValue(entry.getKey(), entry.getValue());
	}
	
	
	/**
	 * Reads object buckets written by getStrongBucketXML.
	 */
	public void setStrongBucketXML(String strXML)
	{
		Map<String, IBucketItem> map = new LinkedHashMap<>();
		if (strXML != null && !strXML.isBlank())
		{
			try
			{
				Element elRoot = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(strXML))).getDocumentElement();
				for (Node node = elRoot.getFirstChild(); node != null; node = node.getNextSibling())
				{
					if (!(node instanceof Element)) continue;
					Element el = (Element) node;
					String strText = el.getTextContent();
					switch (el.getAttribute("type"))
					{
					case "boolean": map.put(el.getAttribute("key"), new BucketBoolean(Boolean.parseBoolean(strText))); break;
					case "element": map.put(el.getAttribute("key"), new BucketElement(StringUtil.getXMLRootElement(strText))); break;
					default: map.put(el.getAttribute("key"), new BucketString(strText)); break;
					}
				}
			}
			catch (Exception e) {log(Level.SEVERE, "Could not read object buckets", e);}
		}
		synchronized (this)
		{
			mmapStrongBucket = map;
		}
	}
	
	
	public void setSuspensionCount(int iCount)
	{
		setModelProperty(P_SUSPENSION_COUNT, "" + iCount, false);
	}
	
	
	public void setSuspensionEndTime(long lTime)
	{
		setModelProperty(P_SUSPENSION_END_TIME, "" + lTime, false);
	}
	
	
	/**
	 * Sets (or with null removes) an in-memory value.
	 */
	public void setWeakBucketValue(String strKey, Object value)
	{
		synchronized (this)
		{
			if (value == null) getWeakBucket().remove(strKey);
			else getWeakBucket().put(strKey, value);
		}
	}
	
	
	public void setWorkflowVCID(String strVCID)
	{
		setModelProperty(P_WORKFLOW_VCID, strVCID, false);
	}
	
	
	/**
	 * A copy of the object buckets.
	 */
	public synchronized Map<String, IBucketItem> strongBucketReadOnly()
	{
		return Collections.unmodifiableMap(new LinkedHashMap<>(getStrongBucket()));
	}
}
