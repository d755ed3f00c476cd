package se.obmevo.corbit.common;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.swing.event.EventListenerList;
import javax.xml.transform.TransformerException;

import se.obmevo.IFileItem;
import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.portfolio.PortfolioAssetModel;
import se.obmevo.corbit.common.util.CorbitSourceUtil;
import se.obmevo.core.LUtil;
import se.obmevo.core.email.LEmailData;
import se.obmevo.core.ftp.LFtpFile;
import se.obmevo.util.CommonUtil;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;

/**
 * Base source model class implementing common functionality: source listeners,
 * detected items, scanning state and the schedule.
 */
public abstract class AWorkflowSourceModel extends AWComponentModel implements IWorkflowSourceModel {
	/**
	 * Each type selects the heading, CSS class and button style in createLogDiv.
	 */
	protected enum LogType {
		DETECTED, HANDLED_OK, HANDLED_ERROR, IGNORED, POLLED, REMOVED;
	}

	private static final long serialVersionUID = 1L;

	// Property persist names

	public static final String P_SCHEDULE_XML = "xml-schedule";

	// Transient, temporary member variables

	private transient BooleanProperty mpropScanning;
	private transient ObjectProperty<ScheduleModel> mpropSchedule;

	private transient PropertyChangeListener mlistenerSchedule;
	private transient EventListenerList mlistenerList;
	private transient ObservableList<SourceDetectedItem> mlstDetected;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addSourceListener(IWorkflowSourceListener listener) {
		// Listeners are stored under IWorkflowSourceListener.class. The fire methods dispatch only
		// entries registered under exactly that class.
		getListenerList().add(IWorkflowSourceListener.class, listener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void checkModelPropertiesImpl() {
		super.checkModelPropertiesImpl();
		String strOld = null;

		// Migrate the old "schedule" property to the XML schedule property
		strOld = getModelProperty("schedule", "");
		// The old "schedule" key is copied only when no XML schedule exists yet, so an existing
		// XML value wins. The old key is removed in both cases.
		if (strOld != null && strOld.length() > 0) {
			if (getModelProperty(AWorkflowSourceModel.P_SCHEDULE_XML, "").isEmpty()) {
				setModelProperty(AWorkflowSourceModel.P_SCHEDULE_XML, strOld, false);
			}
			removeModelProperty("schedule");
		}
		strOld = null;
	}

	/**
	 * Creates the detection comparator for items being detected.
	 * @return Source detection comparator.
	 */
	public Comparator<SourceDetectedItem> createDetectedComparator() {
		return new GeneralSourceDetectedComparator(this);
	}

	/**
	 * Creates the ObservableList where detected items should be stored.
	 * @return ObservableList for detected items.
	 */
	protected ObservableList<SourceDetectedItem> createDetectedList() {
		ObservableList<SourceDetectedItem> lst = FXCollections.observableArrayList();
		lst.addListener(new ListChangeListener<SourceDetectedItem>() {
			@Override
			public void onChanged(Change<? extends SourceDetectedItem> c) {
					// The table is built here, at the moment of the change, and only the logging
					// runs on its own thread, so the code that changed the list does not wait for it.
					final String strHeader = "Detected items: #" + detectedItems().size();
					final String strTable = getDetectedItemsAsHTMLTable();
					new Thread(() -> {
						log(Level.FINER, LogUtil.wrapCollapsible(strHeader, strTable));
					}).start();
			}
			private String getDetectedItemsAsHTMLTable() {
				SourceDetectedItem data = null;
				StringBuffer str = new StringBuffer();
				int iMaxShown = 10;

				str.append("<table class=\"table table-sm table-striped\"><thead><tr><th>Name</th><th>Detected Time</th><th>Handle Start Time</th><th>Handled Time</th></tr></thead><tbody>");
				// At most 10 rows are shown. With 25 items, rows 0 to 9 are written, followed by
				// one "..." row.
				int iM = Math.min(iMaxShown, lst.size());
				for (int i = 0; i < iM; i++) {
					data = lst.get(i);
					str.append("<tr>");
					str.append("<td>").append(StringUtil.htmlEscape(data.getName())).append("</td>");
					str.append("<td>").append(CommonUtil.getTime(data.getDetectedTime(), "yyyy-MM-dd HH:mm:ss")).append("</td>");
					// A start time of 0 or less means handling has not started, so the wanted
					// start time is shown instead.
					str.append("<td>").append(data.getHandleStartTime() > 0 ? CommonUtil.getTime(data.getHandleStartTime(), "yyyy-MM-dd HH:mm:ss") : ("[caclulated " + CommonUtil.getTime(data.getHandleWantedStartTime(), "yyyy-MM-dd HH:mm:ss") + "]")).append("</td>");
					// The duration is end minus start in ms. For example, start 1000 and end 1500
					// show "(500 ms)".
					str.append("<td>").append(data.isHandled() ? (CommonUtil.getTime(data.getHandleEndTime(), "yyyy-MM-dd HH:mm:ss") + " ( " + (data.getHandleEndTime() - data.getHandleStartTime()) + " ms)") : "<i>[not yet handled]</i>").append("</td>");
					str.append("</tr>");
				}
				if (lst.size() > iMaxShown) {
					str.append("<tr><td colspan=\"4\">...</td></tr>");
				}
				str.append("</tbody></table>");
				return str.toString();
			}
		});

		return lst;
	}

	protected String createLogDiv(SourceDetectedItem item, Object objHandled, LogType type, String strExtraMessage) {
		StringBuffer str = new StringBuffer();
		// Placeholders: {0} is the CSS class, {1} the heading, {2} the HTML from getPrettyLog and
		// {3} the extra message. The values are inserted without escaping.
		str.append("<div class=\"{0}\">{1}</div>{2}<div>{3}</div>");
		MessageFormat formatLog = new MessageFormat(str.toString());
		String strExtra = (strExtraMessage == null ? "" : strExtraMessage) + (item == null ? "" : "<div><h5>Detected Item</h5>" + item.toHTMLString());
		switch (type) {
			case DETECTED:
				// DETECTED and POLLED share the primary style, and IGNORED and REMOVED share the
				// faded style.
				return LogUtil.wrapCollapsible("Detected " + getPrettyName(objHandled), formatLog.format(new Object[] { "bg-primary text-white", "Item detected", getPrettyLog(objHandled), strExtra }), null, "btn-outline-primary");
			case HANDLED_OK:
				return LogUtil.wrapCollapsible("Handled OK " + getPrettyName(objHandled), formatLog.format(new Object[] { "bg-success text-white", "Item handled", getPrettyLog(objHandled), strExtra }), null, "btn-outline-success");
			case HANDLED_ERROR:
				return LogUtil.wrapCollapsible("Error " + getPrettyName(objHandled), formatLog.format(new Object[] { "bg-danger text-white", "Error", getPrettyLog(objHandled), strExtra }), null, "btn-outline-danger");
			case IGNORED:
				return LogUtil.wrapCollapsible("Ignored " + getPrettyName(objHandled), formatLog.format(new Object[] { "bg-faded", "Item ignored", getPrettyLog(objHandled), strExtra }), null, "btn-outline-faded");
			case POLLED:
				return LogUtil.wrapCollapsible("Polled " + getPrettyName(objHandled), formatLog.format(new Object[] { "bg-primary text-white", "Item polled", getPrettyLog(objHandled), strExtra }), null, "btn-outline-primary");
			case REMOVED:
				return LogUtil.wrapCollapsible("Removed " + getPrettyName(objHandled), formatLog.format(new Object[] { "bg-faded", "Item removed from detected list", getPrettyLog(objHandled), strExtra }), null, "btn-outline-faded");
			default:
				break;
		}
		// A LogType constant without a case yields an empty string.
		return "";
	}

	/**
	 * Returns the list of detected items: the one the program's source util keeps for this
	 * source when there is a source util, else the model's own, created on first use.
	 *
	 * @return Detected items.
	 */
	public ObservableList<SourceDetectedItem> detectedItems() {
		if (CorbitSourceUtil.getSourceUtil() != null) {
			return (ObservableList<SourceDetectedItem>) CorbitSourceUtil.getSourceUtil().getSourceDetectedItems(getVIID());
		}
		// The field is transient, so it is null after deserialization and is rebuilt here on first
		// use. Always go through this getter.
		if (mlstDetected == null) {
			mlstDetected = createDetectedList();
		}
		return mlstDetected;
	}

	/**
	 * Sources are the same when their VCID is, as the workflow's own copies of a source are.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof AWorkflowSourceModel && ((AWorkflowSourceModel) obj).getVCID().equals(getVCID());
	}

	/**
	 * Asks the listeners whether the email with the given message ID should be handled.
	 *
	 * @param strMessageID Message ID.
	 * @return Whether any listener wants the email handled.
	 */
	protected boolean fireEmailHandleQuestion(String strMessageID) {
		Object[] rglistener = getListenerList().getListenerList();
		boolean fShouldHandle = false;
		// EventListenerList keeps a flat array of (class, listener) pairs, so only even indices
		// hold types and each listener sits at i + 1. With length - 1 as the bound, i + 1 always
		// stays in range. An empty array gives -1, and the loop does not run.
		int iM = rglistener == null ? 0 : rglistener.length - 1;
		// The loop stops at the first listener that answers yes, so later listeners are not asked.
		// A listener that throws counts as a no.
		for (int i = 0; !fShouldHandle && i < iM; i += 2) {
			if (rglistener[i] == IWorkflowSourceListener.class) try {
				fShouldHandle = fShouldHandle || ((IWorkflowSourceListener) rglistener[i + 1]).sourceHandleQuestion(this, strMessageID);
			} catch (Throwable e) { } // Don't allow a broken listener to spoil the combo
		}
		rglistener = null;
		return fShouldHandle;
	}

	/**
	 * Fire a workflow runtime error of the source.
	 *
	 * @param error Error.
	 * @param strMessage Message.
	 */
	protected void fireRuntimeError(WorkflowRuntimeError error, String strMessage) {
		Object[] rglistener = getListenerList().getListenerList();
		int iM = rglistener == null ? 0 : rglistener.length - 1;
		// Unlike the handle methods, this loop has no try. A throwing listener stops delivery to
		// the listeners after it, and the exception reaches the caller.
		for (int i = 0; i < iM; i += 2) {
			if (rglistener[i] == IWorkflowSourceListener.class) {
				((IWorkflowSourceListener) rglistener[i + 1]).sourceRuntimeError(this, error, strMessage);
			}
		}
		rglistener = null;
	}

	/**
	 * Fires a Portfolio model to begin handling.
	 *
	 * @param asset Portfolio asset.
	 */
	protected void fireHandleAsset(PortfolioAssetModel asset, SourceDetectedItem detectedItem) {
		Object[] rglistener = getListenerList().getListenerList();
		boolean fEmpty = true;
		int iM = rglistener == null ? 0 : rglistener.length - 1;
		for (int i = 0; i < iM; i += 2) {
			if (rglistener[i] == IWorkflowSourceListener.class) try {
				// The flag is cleared before the call, so a listener that throws still counts as
				// present and suppresses the warning.
				fEmpty = false;
				((IWorkflowSourceListener) rglistener[i + 1]).sourceHandleAsset(this, asset, detectedItem);
			} catch (Throwable e) { } // Don't allow a broken listener to spoil the combo
		}
		if (fEmpty) log(Level.WARNING, "No listeners on source when firing asset handling");
		rglistener = null;
	}


	/**
	 * Fires a File model to begin handling.
	 *
	 * @param file File model.
	 */
	protected void fireHandleFile(FTFile file, SourceDetectedItem detectedItem) {
		Object[] rglistener = getListenerList().getListenerList();
		boolean fEmpty = true;
		int iM = rglistener == null ? 0 : rglistener.length - 1;
		for (int i = 0; i < iM; i += 2) {
			if (rglistener[i] == IWorkflowSourceListener.class) try {
				fEmpty = false;
				((IWorkflowSourceListener) rglistener[i + 1]).sourceHandleFile(this, file, detectedItem);
			} catch (Throwable e) { } // Don't allow a broken listener to spoil the combo
		}
		if (fEmpty) log(Level.WARNING, "No listeners on source when firing file handling");
		rglistener = null;
	}

	/**
	 * Fires an FTP file to begin handling.
	 *
	 * @param fileFTP FTP file.
	 * @param detectedItem Detected item.
	 */
	protected void fireHandleFTP(LFtpFile fileFTP, SourceDetectedItem detectedItem) {
		Object[] rglistener = getListenerList().getListenerList();
		boolean fEmpty = true;
		int iM = rglistener == null ? 0 : rglistener.length - 1;
		for (int i = 0; i < iM; i += 2) {
			if (rglistener[i] == IWorkflowSourceListener.class) try {
				fEmpty = false;
				((IWorkflowSourceListener) rglistener[i + 1]).sourceHandleFTPFile(this, fileFTP, detectedItem);
			} catch (Throwable e) { } // Don't allow a broken listener to spoil the combo
		}
		if (fEmpty) log(Level.WARNING, "No listeners on source when firing FTP handling");
		rglistener = null;
	}

	/**
	 * Fires an email to begin handling.
	 *
	 * @param email Email data.
	 * @param detectedItem Detected item.
	 */
	protected void fireHandleEmail(LEmailData email, SourceDetectedItem detectedItem) {
		Object[] rglistener = getListenerList().getListenerList();
		boolean fEmpty = true;
		int iM = rglistener == null ? 0 : rglistener.length - 1;
		for (int i = 0; i < iM; i += 2) {
			if (rglistener[i] == IWorkflowSourceListener.class) try {
				fEmpty = false;
				((IWorkflowSourceListener) rglistener[i + 1]).sourceHandleEmail(this, email, detectedItem);
			} catch (Throwable e) { } // Don't allow a broken listener to spoil the combo
		}
		if (fEmpty) log(Level.WARNING, "No listeners on source when firing email handling");
		rglistener = null;
	}

	/**
	 * Fires the timer event to the listeners.
	 */
	protected void fireHandleTimer() {
		Object[] rglistener = getListenerList().getListenerList();
		boolean fEmpty = true;
		int iM = rglistener == null ? 0 : rglistener.length - 1;
		for (int i = 0; i < iM; i += 2) {
			if (rglistener[i] == IWorkflowSourceListener.class) try {
				fEmpty = false;
				((IWorkflowSourceListener) rglistener[i + 1]).sourceHandleTimer(this);
			} catch (Throwable e) { } // Don't allow a broken listener to spoil the combo
		}
		if (fEmpty) log(Level.WARNING, "No listeners on source when firing timer");
		rglistener = null;
	}

	/**
	 * Fires that the component is (not) scanning.
	 */
	protected void fireScanning(boolean fScanning) {
		Object[] rglistener = getListenerList().getListenerList();
		boolean fEmpty = true;
		int iM = rglistener == null ? 0 : rglistener.length - 1;
		for (int i = 0; i < iM; i += 2) {
			// No try here either, so an exception from a listener propagates and skips the
			// remaining listeners.
			if (rglistener[i] == IWorkflowSourceListener.class) {
				fEmpty = false;
				((IWorkflowSourceListener) rglistener[i + 1]).sourceScanning(this, fScanning);
			}
		}
		if (fEmpty) log(Level.WARNING, "No listeners on source when firing scan status");
		rglistener = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public WorkflowComponentCategoryType getCategory() {
		return WorkflowComponentCategoryType.SOURCE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getConnectorInputUID() {
		// A source has no input connector.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<String> getConnectorOutputUIDs() {
		// A new empty list is returned on each call, so callers may modify it.
		return new ArrayList<String>();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<WorkflowRuntimeError> getPossibleErrors() {
		List<WorkflowRuntimeError> lst = super.getPossibleErrors();
		lst.add(0, WorkflowRuntimeError.SOURCE_NOT_FOUND);
		lst.add(1, WorkflowRuntimeError.SOURCE_NOT_ACCESSIBLE);
		lst.add(2, WorkflowRuntimeError.CONNECTION_FAILED);
		return lst;
	}

	/**
	 * Returns the detected item with the given UID.
	 *
	 * @param strDetectedItemUID Detected item UID.
	 * @return Detected item or null if not found.
	 */
	public SourceDetectedItem getDetectedItem(String strDetectedItemUID) {
		// The lock is the list object itself, the same monitor reportHandleStart and
		// reportHandleEnd use. Other code iterating the list should lock it too.
		synchronized (detectedItems()) {
			for (SourceDetectedItem item : detectedItems()) {
				// Each item must have a non-null UID. A null argument simply finds nothing.
				if (item.getUID().equals(strDetectedItemUID)) return item;
			}		
		}
		return null;
	}

	/**
	 * Returns the amount of files in a specified folder.
	 *
	 * @param strFolder
	 * @return Number of files.
	 */
	public abstract int getFolderFileCount(String strFolder);

	/**
	 * Returns the event listener list.
	 *
	 * @return Event listener list.
	 */
	protected EventListenerList getListenerList() {
		// This is transient and recreated lazily, so listeners are not kept across serialization.
		if (mlistenerList == null) {
			mlistenerList = new EventListenerList();
		}
		return mlistenerList;
	}

	/**
	 * Returns the schedule XML property change listener.
	 *
	 * @return Schedule XML property change listener.
	 */
	private PropertyChangeListener getListenerScheduleChange() {
		if (mlistenerSchedule == null) {
			mlistenerSchedule = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					try {
						// This keeps the persisted XML in step with edits made directly on the
						// current schedule object.
						setModelProperty(P_SCHEDULE_XML, getSchedule() == null ? null : getSchedule().toXML(), false);
					} catch (TransformerException | IOException e) {
						e.printStackTrace();
					}
				}
			};
		}
		return mlistenerSchedule;
	}

	/**
	 * Returns an HTML description of the handled object.
	 *
	 * @param objHandled Handled object.
	 * @return HTML description.
	 */
	protected static String getPrettyLog(Object objHandled) {
		// Null gives an empty string. Types other than File, LFtpFile and PortfolioAssetModel fall
		// back to toString.
		if (objHandled == null) {
			return "";
		}
		if (objHandled instanceof File) {
			// For a file that does not exist, File.length() and lastModified() return 0, so the
			// table shows 0 bytes and the epoch time.
			return "<table class=\"table table-condensed\"><tbody>"
					+ "<tr><th>File</th><td>" + ((File) objHandled).getPath() + "</td></tr>"
					+ "<tr><th>Size</th><td>" + ((File) objHandled).length() + " bytes</td></tr>"
					+ "<tr><th>Modification time</th><td>" + LUtil.getTime(new Date(((File) objHandled).lastModified()), "yyyy-MM-dd HH:mm:ss") + "</td></tr>"
					+ "</tbody></table>";
		}
		else if (objHandled instanceof LFtpFile) {
			return "<table class=\"table table-condensed\"><tbody>"
					+ "<tr><th>FTP File</th><td>" + ((LFtpFile)objHandled).getFilePath() + "</td></tr>"
					+ "<tr><th>Size</th><td>" + ((LFtpFile)objHandled).getLength() + " bytes</td></tr>"
					+ "<tr><th>Modification time</th><td>" + LUtil.getTime(new Date(((LFtpFile)objHandled).lastModified()), "yyyy-MM-dd HH:mm:ss") + "</td></tr>"
					+ "</tbody></table>";
		}
		else if (objHandled instanceof PortfolioAssetModel) {
			return "<table class=\"table table-condensed\"><tbody>"
					+ "<tr><th>Portfolio Asset</th><td>" + ((PortfolioAssetModel)objHandled).getName() + "</td></tr>"
					+ "<tr><th>Modification time</th><td>" + LUtil.getTime(new Date(((PortfolioAssetModel)objHandled).getLastModified()), "yyyy-MM-dd HH:mm:ss") + "</td></tr>"
					+ "</tbody></table>";
		}
		return objHandled.toString();
	}

	/**
	 * Returns a short name for the handled object.
	 *
	 * @param objHandled Handled object.
	 * @return Name.
	 */
	protected static String getPrettyName(Object objHandled) {
		// Null gives an empty string. Unknown types use toString.
		if (objHandled == null) {
			return "";
		}
		if (objHandled instanceof File)
			return "" + ((File) objHandled).getName();
		else if (objHandled instanceof LFtpFile)
			return "" + ((LFtpFile)objHandled).getName();
		else if (objHandled instanceof PortfolioAssetModel)
			return "" + ((PortfolioAssetModel)objHandled).getName();
		return objHandled.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ScheduleModel getSchedule() {
		return scheduleProperty().get();
	}

	/**
	 * Returns whether the folder has a specific file or not.
	 *
	 * @param strFile Name of file to look for
	 * @return Whether the folder has the specified file or not.
	 */
	public abstract boolean hasFile(String strFile);

	@Override
	public int hashCode() {
		return getVCID().hashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isAutoFolderScan() {
		// Without a schedule, the source is never treated as auto scanning.
		return getSchedule() == null ? false : getSchedule().getScheduleTask() == ScheduleTask.AUTOMATED;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isScanAtActivation() {
		// Without a schedule, there is no scan at activation.
		return getSchedule() == null ? false : getSchedule().isScanAtActivation();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isScanning() {
		return scanningProperty().get();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void modelPropertySet(String strKey, String strValue, boolean fMoreUpdates) {
		// The superclass stores the value first, and only then is the schedule rebuilt from it.
		super.modelPropertySet(strKey, strValue, fMoreUpdates);
		if (P_SCHEDULE_XML.equals(strKey)) {
			// The schedule change listener is detached while the XML is applied, so change events
			// raised by setXML do not write XML back into P_SCHEDULE_XML. It is reattached
			// afterwards. Without a schedule there is nothing to apply.
			ScheduleModel schedule = scheduleProperty().get();
			if (schedule == null) return;
			schedule.removePropertyChangeListener(getListenerScheduleChange());
			try {
				// Parse errors are logged, and the schedule keeps whatever state setXML left it
				// in.
				schedule.setXML(StringUtil.getXMLRootElement(strValue));
			} catch (Exception e) {
				log(Level.WARNING, "Failed to apply schedule XML: " + e);
			}
			schedule.addPropertyChangeListener(getListenerScheduleChange());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeSourceListener(IWorkflowSourceListener listener) {
		getListenerList().remove(IWorkflowSourceListener.class, listener);
	}

	/**
	 * Forgets all detected items, so everything present is detected again.
	 */
	public void resetDetectedItems() {
		detectedItems().clear();
	}

	/**
	 * Marks the detected item as handled and removes it from the detected items
	 * unless the workflow is using cache.
	 *
	 * @param workflow Workflow.
	 * @param strDetectedItemUID Detected item UID.
	 */
	public void reportHandleEnd(LiveWorkflowModel workflow, String strDetectedItemUID) {
		List<SourceDetectedItem> lstDelete = new ArrayList<>();
		synchronized (detectedItems()) {
			for (SourceDetectedItem item : detectedItems()) {
				// Only the first item with a matching UID is updated.
				if (item.getUID().equals(strDetectedItemUID)) {
					item.setHandleEndTime(System.currentTimeMillis());
					log(Level.FINER, LogUtil.wrapCollapsible("Source is notified that object is handled: " + StringUtil.htmlEscape(item.getName()) + (workflow.getWorkflowSetupModel().isUsingCache() ? " (workflow is using cache so the item is remaining as detected)" : " (will be deleted from detected items)"), item.toHTMLString()));
					// When the workflow uses a cache, the item stays in the list with its end time
					// set, so it remains detected.
					if (!workflow.getWorkflowSetupModel().isUsingCache()) lstDelete.add(item);
					break;
				}
			}
		}
		try {
			// The removal runs outside the lock, and any exception from it is ignored. An empty
			// delete list removes nothing.
			detectedItems().removeAll(lstDelete);
		} catch (Exception e) {
		}
		lstDelete = null;
	}

	/**
	 * Sets the handle start time of the detected item.
	 *
	 * @param workflow Workflow.
	 * @param strDetectedItemUID Detected item UID.
	 */
	public void reportHandleStart(LiveWorkflowModel workflow, String strDetectedItemUID) {
		synchronized (detectedItems()) {
			for (SourceDetectedItem item : detectedItems()) {
				if (item.getUID().equals(strDetectedItemUID)) {
					// Only the start time is recorded here. The item stays in the list until
					// reportHandleEnd.
					item.setHandleStartTime(System.currentTimeMillis());
					break;
				}
			}
		}
	}

	/**
	 * Returns whether the handled source item is still there: a file item must exist, other
	 * items are kept.
	 *
	 * @param item Source item.
	 * @return Whether the item exists.
	 */
	public boolean sourceItemExists(IItemWrapper item) {
		return !(item instanceof IFileItem) || ((IFileItem) item).fileExists();
	}

	/**
	 * Returns the JavaFX scanning property.
	 *
	 * @return Scanning property.
	 */
	public BooleanProperty scanningProperty() {
		// This is transient and recreated as false when first needed after deserialization.
		if (mpropScanning == null) {
			mpropScanning = new SimpleBooleanProperty(this, "scanning", false);
		}
		return mpropScanning;
	}

	/**
	 * Returns the JavaFX schedule property.
	 *
	 * @return Schedule property.
	 */
	@SuppressWarnings("unchecked")
	public ObjectProperty<ScheduleModel> scheduleProperty() {
		if (mpropSchedule == null) {
			// The initial value does not fire the listener below. The default schedule is
			// therefore neither written to P_SCHEDULE_XML nor observed until a schedule is set or
			// the XML property is applied.
			mpropSchedule = new SimpleObjectProperty<ScheduleModel>(this, "schedule", new ScheduleModel(ScheduleTask.SECONDLY).setInterval(60));
			mpropSchedule.addListener((observable, oldValue, newValue) -> {
				// The old schedule is detached, so its later edits no longer overwrite the stored
				// XML.
				if (oldValue != null) oldValue.removePropertyChangeListener(getListenerScheduleChange());
				try {
					// A null schedule stores null XML.
					setModelProperty(P_SCHEDULE_XML, newValue == null ? null : newValue.toXML(), false);
				} catch (TransformerException | IOException e) {
					e.printStackTrace();
				}
				if (newValue != null) {
					newValue.removePropertyChangeListener(getListenerScheduleChange());
					newValue.addPropertyChangeListener(getListenerScheduleChange());
				}
			});
		}
		return mpropSchedule;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setScanning(boolean fScan) {
		scanningProperty().set(fScan);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSchedule(ScheduleModel schedule) {
		scheduleProperty().set(schedule);
	}

	//========================================================================
	// public class GeneralSourceDetectedComparator
	//========================================================================
	/**
	 * Comparator sorting unreported items before reported ones, then by name.
	 */
	public class GeneralSourceDetectedComparator implements Comparator<SourceDetectedItem> {
		private AWorkflowSourceModel msource;

		/**
		 * Constructor.
		 */
		public GeneralSourceDetectedComparator(AWorkflowSourceModel source) {
			msource = source;
		}

		public int compare(SourceDetectedItem o1, SourceDetectedItem o2) {
			// Unreported items sort before reported ones. Within each group, items are ordered by
			// name, which must be non-null.
			if (o1.isReported() != o2.isReported()) return o1.isReported() ? 1 : -1;
			return o1.getName().compareTo(o2.getName());
		}

		/**
		 * Returns the source.
		 *
		 * @return Source.
		 */
		public AWorkflowSourceModel getSource() {
			return msource;
		}
	};
}
