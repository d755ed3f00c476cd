package se.obmevo.corbit.server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.AHandler;
import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.CorbitConstants;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.FTLogger;
import se.obmevo.corbit.common.HandlingEvent;
import se.obmevo.corbit.common.HandlingEventType;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.HandlingStatus;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.SourceDetectedItem;
import se.obmevo.corbit.common.SourceErrorItem;
import se.obmevo.corbit.common.TemporaryLogger;
import se.obmevo.corbit.common.WorkflowComponentCategoryType;
import se.obmevo.corbit.common.util.FTUtil;
import se.obmevo.corbit.server.service.util.CorbitServerUtil;
import se.obmevo.corbit.server.wc.source.ServerSourceFTP;
import se.obmevo.core.LUtil;
import se.obmevo.core.ftp.DownloadListener;
import se.obmevo.core.ftp.LFtpFile;
import se.obmevo.util.CommonUtil;
import se.obmevo.util.StringUtil;

/**
 * The handling model is responsible for handling all aspects of one file.
 */
public class ServerHandlingModel extends HandlingModel {

	private static final long serialVersionUID = 1L;

	private ObjectProperty<HandlingStatus> mpropStatus;

	private transient FTLogger mlogger;
	private transient FTLogger mloggerQueue;
	private transient TemporaryLogger mloggerTemp;
	private boolean mfClosed;
	private boolean mfClosingDown;
	private boolean mfBroadcastSilent;
	private String mstrLogRootFolder;

	private transient List<ItemQueue> mlstHandlingQueue;
	private transient ChangeListener mlistenerItemQueueChanged;

	public ServerHandlingModel() {
	} // ()

	public ServerHandlingModel(String strWorkflowVCID, String strSourceVCID, IItemWrapper objSource,
			SourceDetectedItem detectedItem) {
		super(strWorkflowVCID, strSourceVCID, objSource, detectedItem, CorbitServer.getHandlerManager());
		// A negative database ID marks a handler that is not stored yet, so its first change saves it
		boolean fSilent = isSilent();
		setSilent(true);
		setDatabaseID(-1);
		setSilent(fSilent);
	} // ()

	public final void addHandlingEvent(HandlingEvent handlingEvent) {
		CorbitServer.getDBServer().getHandlerHandlingEvent().addEvent(this, handlingEvent, null);
	} // ()

	public void addHandlingQueue(ItemQueue queue) {
		addHandlingQueue(-1, queue);
	} // ()

	public void addHandlingQueue(int iIndex, ItemQueue queue) {
		addHandlingQueues(iIndex, Arrays.asList(queue));
	} // ()

	public void addHandlingQueues(int iIndex, List<ItemQueue> queues) {
		// The list itself is the lock shared by every method that reads or changes the handling
		// queues.
		synchronized (getHandlingQueue()) {

			// An index below zero or past the end appends the queues, so with 3 queues both -1 and
			// 7 insert at position 3.
			int iInsert = iIndex >= 0 && iIndex <= getHandlingQueue().size() ? iIndex : getHandlingQueue().size();
			getHandlingQueue().addAll(iInsert, queues);
			// Report with each hmanager separately added
			for (ItemQueue iq : queues) {
				if (getHandlerManager() != null)
					getHandlerManager().handlerHandlingQueueAdded(this, iq);
				// The shared listener instance is registered so that removeHandlingQueues can
				// detach the same object later.
				iq.addChangeListener(getListenerItemQueueChanged());
			}
		} // synchronized
	}

	@Override
	public void close() {
		super.close();
		mfClosed = true;
		if (mlogger != null) {
			mlogger.close();
			mlogger = null;
		}
		if (mloggerQueue != null) {
			mloggerQueue.close();
			mloggerQueue = null;
		}
	}

	/**
	 * Retrieve all handling queues.
	 * 
	 * @return All handling queues
	 */
	public List<ItemQueue> getAllQueue() {
		List<ItemQueue> lst = new ArrayList<>();
		synchronized (getHandlingQueue()) { // synced with this.addHandlingQueue
			lst.addAll(getHandlingQueue());
		} // synchronized
		return lst;
	} // ()

	private List<ItemQueue> getHandlingQueue() {
		if (mlstHandlingQueue == null) {
			// The field is assigned before the stored queues are parsed, because addHandlingQueue
			// calls back into this method and a null field would start another parse.
			mlstHandlingQueue = new ArrayList<>();
			if (!getModelProperty("lazyHandlingQueue", "", false).isBlank()) {
				List<ItemQueue> lstQueue = null;
				try {
					lstQueue = FTUtil
							.parseItemQueueList(getModelProperty("lazyHandlingQueue", "", false));
				} catch (XPathExpressionException | IllegalArgumentException | IOException e) {
					// When parsing fails, the list stays empty and handling continues without the
					// stored queues.
					LUtil.log(Level.SEVERE,
							LUtil.logWrapCollapsible("Could not parse lazily set handling queue",
									LUtil.string2safeXMLLog(
											getModelProperty("lazyHandlingQueue", "", false))),
							e);
				}
				if (lstQueue != null) {
					for (ItemQueue iq : lstQueue)
						addHandlingQueue(iq);
				}
				lstQueue = null;
			} // not blank
		} // list not initialized

		return mlstHandlingQueue;
	} // ()

	/**
	 * One listener instance is created and reused, because removeChangeListener only matches the
	 * instance that was added.
	 */
	private ChangeListener getListenerItemQueueChanged() {
		if (mlistenerItemQueueChanged == null)
			mlistenerItemQueueChanged = new ChangeListener() {
				@Override
				public void stateChanged(javax.swing.event.ChangeEvent evt) {
					if (getHandlerManager() != null)
						getHandlerManager().handlerHandlingQueueChanged(ServerHandlingModel.this,
								(ItemQueue) evt.getSource());
				} // stateChanged()
			}; // ChangeListenerimplementation
		return mlistenerItemQueueChanged;
	} // ()

	/**
	 * Try to get uptodate synced version of FTP file in local storage. If
	 * necessary, download to profile locals torage location.
	 * 
	 * @param fileFTP          The current version of the FTP file
	 * @param fDownloadMissing If true, download file
	 * @return Local synced version, <null> if file/folder not really synched or
	 *         failed fetching it
	 */
	@Override
	public FTFile getLocalFtpFile(LFtpFile fileFTP, boolean fDownloadMissing) throws IOException {
		File fileDownloaded = null;
		FTFile fileLocal = null;
		FTFile fileResult = null;
		DownloadListener listenerDownload = new FTFTPDownloadListener(this);

		if (fileFTP == null)
			return null;

		// Lookups, downloads and updates of the local file maps happen under one lock, so the same
		// FTP file is not fetched twice at once.
		synchronized (getLocalFiles()) {
			// Skip if file has been removed already
			if (getLocalFilesRemoved().containsKey(fileFTP.getObjectID())
					&& getLocalFilesRemoved().get(fileFTP.getObjectID()))
				return null;

			// A file is fetched again when it has no entry or its local copy no longer exists on
			// disk.
			if (!getLocalFiles().containsKey(fileFTP.getObjectID())
					|| getLocalFiles().get(fileFTP.getObjectID()) == null
					|| !getLocalFiles().get(fileFTP.getObjectID()).fileExists()) {
				// Entries 0 and 1 are joined with a space into the size text shown in the download
				// events.
				String[] rgstrSize = LUtil.convertFileSize(new long[] { fileFTP.fileSize() });

				// Only download missing files if specified so
				if (fDownloadMissing) {
					log(Level.FINE, "Starts download of FTP file: <b>" + fileFTP.getFilePath() + "</b>");
					addHandlingEvent(new HandlingEvent(System.currentTimeMillis(), fileFTP,
							HandlingEventType.DOWNLOAD_START, ((ServerSourceFTP) getSource()).getVCID(),
							CorbitConstants.DOWNLOAD_CHAR + " " + "0%" + " (" + rgstrSize[0] + " " + rgstrSize[1] + ")",
							null));

					fileDownloaded = ((ServerSourceFTP) getSource()).downloadFTPFileLocally(fileFTP, this,
							listenerDownload);
					if (fileDownloaded != null && fileDownloaded.exists()) {
						addHandlingEvent(new HandlingEvent(System.currentTimeMillis(), fileFTP,
								HandlingEventType.DOWNLOAD_END, ((ServerSourceFTP) getSource()).getVCID(),
								CorbitConstants.DOWNLOAD_CHAR + " " + "100%" + " (" + rgstrSize[0] + " " + rgstrSize[1]
										+ ")",
								rgstrSize[0] + " " + rgstrSize[1]));
						// The local copy takes the remote modification time, so it matches the FTP
						// file.
						fileDownloaded.setLastModified(fileFTP.lastModified());
						fileLocal = new FTFile(fileDownloaded.getPath());
						fileLocal.setFTPFile(fileFTP);
						// reportRemoved rebuilds the path from this value plus the file name to
						// recognise the downloaded copy.
						fileLocal.setPathFromRoot(fileFTP.getParentFilePath());
					}

					// The entry is recorded even when the download produced no file, so the result
					// for this ID is then null.
					log(Level.FINE, "Adds local FTP file: <b>" + fileLocal + "</b>");
					// Keep track of files synced, keyed by the object ID of the FTP file
					getLocalFiles().put(fileFTP.getObjectID(), fileLocal);
					getLocalFilesRemoved().put(fileFTP.getObjectID(), false);
				} // fDownloadMissing
			} // local file not exists
			fileResult = getLocalFiles().get(fileFTP.getObjectID());
		} // synchronized getLocalFiles()

		listenerDownload = null;
		fileDownloaded = null;
		fileLocal = null;

		return fileResult;
	} // getLocalFtpFile

	public FTLogger getLogger() {
		// A logger is only created while the model is open and has an object ID and log root
		// folder. Otherwise this returns null and log() falls back to the workflow log. The log is
		// the workflow's own, as the same object ID may be handled in several workflows.
		if (mlogger == null && !mfClosed && getObjectID() != null && !getObjectID().isEmpty()
				&& getLogRootFolder() != null && !getLogRootFolder().isEmpty())
			mlogger = new FTLogger(getWorkflowVCID() + "/" + getObjectID() + "-main", getLogRootFolder(), "_main");
		return mlogger;
	} // getLogger()

	public FTLogger getLoggerQueue() {
		if (mloggerQueue == null && !mfClosed && getObjectID() != null && !getObjectID().isEmpty()
				&& getLogRootFolder() != null && !getLogRootFolder().isEmpty())
			mloggerQueue = new FTLogger(getWorkflowVCID() + "/" + getObjectID() + "-queue", getLogRootFolder(), "queue");
		return mloggerQueue;
	} // getLoggerQueue()

	private String getLogFileName() {
		return getSourceObject() == null ? "-unknown-" : getSourceObject().getName();
	} // ()

	public String getLogQueue() {
		StringBuffer strLog = new StringBuffer();

		AHandler iq = null;
		synchronized (getHandlingQueue()) {
			int iSize = getHandlingQueue().size();
			for (int i = 0; i < iSize; i++) {
				// Every handling queue is cast to AHandler here. An entry of another type throws
				// ClassCastException.
				iq = (AHandler) getHandlingQueue().get(i);
				strLog.append("<h4 class=\"" + (iq.isErrorHandler() ? "text-danger" : "text-muted") + "\">")
						.append(iq.getName()).append(" <span class=\"text-muted\">").append(iq.getUID())
						.append("</span>").append("</h4>").append(iq.toLog());
			} // all queues
		} // synchronized getHandlingQueue()

		return strLog.toString();
	} // ()

	public String getLogRootFolder() {
		String strRoot = mstrLogRootFolder == null ? "" : mstrLogRootFolder;
		if (strRoot.isEmpty()) {
			if (this.getWorkflow() != null) {
				// Error items are logged under the workflow log folder, in the source category and
				// the source name.
				if (getSourceObject() != null && getSourceObject() instanceof SourceErrorItem)
					strRoot = CorbitServerUtil.getWorkflowLogFolder(getWorkflow().getWorkflowSetupModel())
							+ "/" + WorkflowComponentCategoryType.SOURCE.getCategory()
							+ "/"
							+ StringUtil.fileNameEscape(getSource() == null ? "" : this.getSource().getName())
							+ "/" + "error-" + CommonUtil.getTime("HHmmss (SSS)");
				else
					strRoot = "handling" + "/"
							+ StringUtil.folderNameEscape(this.getWorkflow().getName())
							+ "/" + StringUtil.folderNameEscape(getLogFileName())
							+ "/" + CommonUtil.getTime("HHmmss (SSS)");
			} // workflow != null
			// When there is no workflow, an empty string is stored, so the folder is built again
			// on the next call.
			mstrLogRootFolder = strRoot;
		} // not yet initialized
		return strRoot;
	} // ()

	public AWorkflowSourceModel getSource() {
		// The workflow's own copy of the source holds the detected items of this handling
		AWorkflowSourceModel source = getWorkflow() == null ? null : getWorkflow().getSourceWithVCID(getSourceVCID());
		return source != null ? source : (AWorkflowSourceModel) CorbitServer.getWComponentManager().getModelWithVCID(getSourceVCID());
	} // ()

	public TemporaryLogger getTemporaryLogger() {
		return mloggerTemp;
	} // ()

	@Override
	public ServerLiveWorkflowModel getWorkflow() {
		return CorbitServer.getLiveWorkflowManager().getDataWithVCID(getWorkflowVCID());
	} // ()

	public boolean isBroadcastSilent() {
		return this.mfBroadcastSilent;
	} // ()

	public boolean isClosingDown() {
		return mfClosingDown;
	} // ()

	@Override
	public boolean isLogging(Level level) {
		if (getLogger() != null && getLogger().isLogging(level))
			return true;

		return false;
	} // ()

	public boolean isLoggingMacroParsing() {
		if (getLogger() != null && getLogger().isLogging(Level.ALL))
			return true;
		return false;
	} // ()

	/**
	 * {@inheritDoc}
	 * 
	 * @param level      {@inheritDoc}
	 * @param strMessage {@inheritDoc}
	 */
	@Override
	public void log(Level level, String strMessage) {
		log(level, strMessage, null);
	} // log()

	/**
	 * {@inheritDoc}
	 * 
	 * @param level      {@inheritDoc}
	 * @param strMessage {@inheritDoc}
	 * @param t          {@inheritDoc}
	 */
	@Override
	public void log(Level level, String strMessage, Throwable t) {
		// The temporary logger takes precedence. Only SEVERE messages go on from it to the main
		// logger and then to the workflow.
		if (isLogSilent()) {
			return;
		}

		if (getTemporaryLogger() != null) {
			getTemporaryLogger().log(level, strMessage, t);
			if (level != Level.SEVERE)
				return;
		}

		if (getLogger() != null) {
			getLogger().log(level, strMessage, t);
			if (level != Level.SEVERE)
				return;
		}

		// Fall back to the workflow log; severe messages are always passed on
		if (getWorkflow() != null)
			getWorkflow().log(level, new Object[] { strMessage, t });
	} // log()

	public void logQueue(Level level, String strMessage) {
		FTLogger loggerQueue = getLoggerQueue();
		if (loggerQueue != null)
			loggerQueue.log(level, strMessage, null);
	} // logQueue()

	/**
	 * {@inheritDoc}
	 * 
	 * @param strKey       {@inheritDoc}
	 * @param strValue     {@inheritDoc}
	 * @param fMoreUpdates {@inheritDoc}
	 */
	@Override
	protected void modelPropertySet(String strKey, String strValue, boolean fMoreUpdates) {
		super.modelPropertySet(strKey, strValue, fMoreUpdates);
		// The status key is mirrored into the JavaFX property so that status listeners see the
		// parsed value.
		if ("status".equals(strKey))
			statusProperty().set(HandlingStatus.parse(strValue));

		// The handler manager is told of property changes only when the model is not silent.
		if (!isSilent() && getHandlerManager() != null)
			getHandlerManager().handlerPropertySet(this, strKey, strValue, fMoreUpdates); // notify listeners;
	} // modelPropertySet

	/**
	 * Returns the first handling queue in list of handling queues and returns it.
	 * If any queue is empty it is removed automatically in this retrieving call.
	 * Will return null if all queues turn out to be empty.
	 * 
	 * @return The first non-empty handling queue, null if there isn't any.
	 */
	public ItemQueue nextQueue() {
		AHandler handler = null;
		synchronized (getHandlingQueue()) {
			if (getHandlingQueue().isEmpty())
				return null;

			int iSize = getHandlingQueue().size();
			for (int i = 0; i < iSize; i++) {
				handler = getHandlingQueue().get(i).nextHandler();
				if (handler == null) {
					// remove this queue and report removal
					ItemQueue iq = getHandlingQueue().remove(i);
					if (getHandlerManager() != null)
						getHandlerManager().handlerHandlingQueueRemoved(this, iq);
					// After a removal, the next queue shifts into index i, so both the index and
					// the bound step back.
					iSize--;
					i--; // adjust index
				} // empty queue
			} // all queued

			for (ItemQueue queue : getHandlingQueue()) {
				handler = queue.nextHandler();
				if (handler != null)
					return queue;
			} // all available
		} // synchronized getHandlingQueue()
		return null;
	} // nextQueue()

	public void removeHandlingQueue(ItemQueue iq) {
		removeHandlingQueues(Arrays.asList(iq));
	} // ()

	public void removeHandlingQueues(List<ItemQueue> queues) {
		// Synchronize in order to make it impossible to add/remove conflicting
		synchronized (getHandlingQueue()) {
			// The listener is detached and the removal reported for every queue given, whether or
			// not it was in the list.
			getHandlingQueue().removeAll(queues);
			// Report with each hmanager separately removed
			for (ItemQueue iq : queues) {
				iq.removeChangeListener(getListenerItemQueueChanged());
				if (getHandlerManager() != null)
					getHandlerManager().handlerHandlingQueueRemoved(this, iq);
			} // all removed
		} // synchronized
	} // ()

	/**
	 * {@inheritDoc}
	 * 
	 * @param file {@inheritDoc}
	 * 
	 * @see se.obmevo.corbit.common.HandlingModel#reportRemoved(se.obmevo.corbit.common.FTFile)
	 * 
	 */
	@Override
	public void reportRemoved(FTFile file) {
		String strPathLocalFTP = null;

		if (file != null) {
			try {
				// Check whether the removed file is the locally downloaded FTP file
				FTFile fileL = getLocalFtpFile(getFTPFile(), false);
				strPathLocalFTP = fileL == null ? null
						: fileL.getPathFromRoot() + "/" + fileL.getFileName();
				log(Level.FINER, "Removed file '" + file.getFilePath() + "' is compared to '" + strPathLocalFTP + "'");
				// Deleting the downloaded copy also deletes the file at the FTP source.
				if (file.getFilePath().equals(strPathLocalFTP)) {
					// Also remove the remote file at the FTP source
					log(Level.FINER, "Removed file was locally downloaded FTP file, remove from FTP source");
					if (getSource() != null)
						((ServerSourceFTP) getSource()).deleteFtpFile(this.getFTPFile());
				} // local FTP file removed
			} catch (IOException e) {
				log(Level.SEVERE, "Could not remove FTP file", e);
			}
		} // reported file != null

		// The base class is informed even when the FTP comparison or deletion failed.
		super.reportRemoved(file);

		strPathLocalFTP = null;
	} // ()

	public void setBroadcastSilent(boolean f) {
		mfBroadcastSilent = f;
	} // ()

	public void setClosingDown() {
		mfClosingDown = true;
	} // ()

	public void setTemporaryLogger(TemporaryLogger logger) {
		mloggerTemp = logger;
	} // ()

	// Status is kept as a JavaFX property so that listeners are notified
	// immediately when it changes
	public ObjectProperty<HandlingStatus> statusProperty() {
		if (mpropStatus == null)
			mpropStatus = new SimpleObjectProperty<>(this, "status");
		return mpropStatus;
	} // ()

} // class ServerHandlingModel
