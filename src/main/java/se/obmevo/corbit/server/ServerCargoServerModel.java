/*
 * Server-side Cargo model that turns Cargo task models into calls on a CargoUtil built on first
 * use. Each do method renders the task's strings, such as job IDs, locations and metadata values,
 * with CorbitMacroUtil against the handler and the current item. It then calls the util and logs
 * the outcome through the handler. The util is shared state: getUtil builds it from the model's
 * scheme, address, path and port, modelPropertySet logs it out and drops it when connection
 * settings change, and release logs it out. doCreateJob stores the new job ID in the handler's
 * weak bucket, and it can collect email attachments across several calls into one job.
 */
package se.obmevo.corbit.server;

import static java.util.logging.Level.FINER;
import static java.util.logging.Level.WARNING;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.mail.MessagingException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

import se.obmevo.IFileItem;
import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.IFileTrainFileItem;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.cargo.CargoMetadataModel;
import se.obmevo.corbit.common.cargo.CargoServerModel;
import se.obmevo.corbit.common.cargo.CargoTaskAddFileToJobModel;
import se.obmevo.corbit.common.cargo.CargoTaskAttachFileToFileModel;
import se.obmevo.corbit.common.cargo.CargoTaskCreateJobModel;
import se.obmevo.corbit.common.cargo.CargoTaskForceUpdateModel;
import se.obmevo.corbit.common.cargo.CargoTaskUpdateFileModel;
import se.obmevo.corbit.common.cargo.CargoUtil;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.server.util.ServerPropertiesManager;
import se.obmevo.corbit.server.wc.action.ServerActionCargo;
import se.obmevo.core.email.LEmailAttachment;
import se.obmevo.core.email.LEmailData;

public class ServerCargoServerModel extends CargoServerModel {
	private static final long serialVersionUID = 1L;
	/**
	 * Because the field is transient, it is null after deserialization and getUtil rebuilds it.
	 */
	private transient CargoUtil mutil;
	
	/**
	 * Walks the directory recursively and adds each non-hidden file, skipping hidden entries
	 * together with their subtrees. A null result from listFiles counts as empty. For example, a
	 * folder holding a.jpg, .hidden/x.jpg and sub/b.jpg yields a.jpg and sub/b.jpg.
	 */
	private void addFiles(List<IFileItem> lstFile, IFileItem file) {
		File[] rgstr = file.getLocalFile().listFiles();
		IFileItem fileTmp = null;

		int count = rgstr == null ? 0 : rgstr.length;
		for (int i = 0; i < count; i++) {
			fileTmp = file.appendFileName(rgstr[i].getName());
			if (!fileTmp.isHidden()) {
				if (fileTmp.isFile())
					lstFile.add(fileTmp);
				else
					addFiles(lstFile, fileTmp);
			}
		}
	}
	
	/**
	 * A directory is expanded only one level: each non-hidden child, including a subdirectory, is
	 * wrapped in an FTFile and added by itself, unlike the recursive walk in addFiles.
	 */
	public void doAddFileToJob(CargoTaskAddFileToJobModel task, HandlingModel handler, IItemWrapper item, ServerActionCargo mod) throws ParseException {
		if ((item instanceof IFileItem) && ((IFileItem)item).isDirectory()) {
			// A missing local file gives an empty array, and the next line turns a null listFiles
			// result into zero entries.
			File[] rgfile = (((IFileItem)item).getLocalFile() == null ? new File[0] : ((IFileItem)item).getLocalFile().listFiles());
			int iM = rgfile == null ? 0 : rgfile.length;
			for (int i = 0; i < iM; i++) {
				if (!rgfile[i].isHidden())
					doAddFileToJobImpl(task, handler, new FTFile(rgfile[i]), mod);
			}
		}
		else if (item instanceof IFileTrainFileItem)  
			doAddFileToJobImpl(task, handler, (IFileTrainFileItem)item, mod);
		else
			handler.log(Level.WARNING, "Item is not a file item and will not be added to Cargo");
	}
	
	/**
	 * The rendered job ID must be a decimal integer: "42" is passed on as 42, while blank or
	 * non-numeric text throws NumberFormatException out of this method.
	 */
	private void doAddFileToJobImpl(CargoTaskAddFileToJobModel task, HandlingModel handler, IFileTrainFileItem item, ServerActionCargo mod) throws ParseException {
		String strJobID = null;
		String strLocation = null;
		// Both maps are keyed by metadata ID, so when an ID repeats, the value rendered last wins.
		Map<Integer,String> mapJobMeta = new HashMap<>();
		Map<Integer,String> mapFileMeta = new HashMap<>();

		handler.log(FINER, new StringBuilder("Adds <b> ").append(item.getFilePath()).append("</b> to Cargo").toString());
		strJobID = task.getJobID();
		strJobID = CorbitMacroUtil.renderMacroString(strJobID, handler, item);
		// mod may be null, and these detail messages then go nowhere, while the handler still gets
		// the start and result messages.
		if (mod != null)
			mod.log(FINER, new StringBuilder("Has job ID: <b>").append(strJobID).append("</b>").toString());

		int iStatusID = task.getFileStatusID();
		if (mod != null)
			mod.log(FINER, new StringBuilder("Has status ID: <b>").append(iStatusID).append("</b>").toString());

		strLocation = task.getFileLocation();
		strLocation = CorbitMacroUtil.renderMacroString(strLocation, handler, item);
		if (mod != null)
			mod.log(FINER, new StringBuilder("Has server location: <b>").append(strLocation).append("</b>").toString());

		for (CargoMetadataModel meta : task.jobMetadata())
			mapJobMeta.put(meta.getMetadataID(), CorbitMacroUtil.renderMacroString(meta.getValue(), handler, item));
		
		for (CargoMetadataModel meta : task.fileMetadata())
			mapFileMeta.put(meta.getMetadataID(), CorbitMacroUtil.renderMacroString(meta.getValue(), handler, item));
		
		// The util's boolean result is only logged; a failure does not throw.
		if (getUtil().doAddFileToJob(item, Integer.parseInt(strJobID), iStatusID, strLocation, mapJobMeta, mapFileMeta))
			handler.log(FINER, new StringBuilder("Item <b> ").append(item.getFilePath()).append("</b> was added to Cargo").toString());
		else
			handler.log(WARNING, new StringBuilder("Item <b> ").append(item.getFilePath()).append("</b> was not added to Cargo").toString());

		strJobID = null;
		strLocation = null;
	}
	
	/**
	 * Only file train items are handled, and directories are not expanded here.
	 */
	public void doAttachFileToFile(CargoTaskAttachFileToFileModel task, HandlingModel handler, IItemWrapper item, ServerActionCargo mod) throws ParseException {
		if (item instanceof IFileTrainFileItem) 
			doAttachFileToFileImpl(task, handler, (IFileTrainFileItem)item, mod);
		else
			handler.log(Level.WARNING, "Item is not a file item and will not be added to Cargo");
	}
	
	private void doAttachFileToFileImpl(CargoTaskAttachFileToFileModel task, HandlingModel handler, IFileTrainFileItem item, ServerActionCargo mod) throws ParseException {
		String strCargoFileName = null;
		String strAttPath = null;
		String strAttName = null;

		// All three strings are rendered against the same item before the util is called.
		strCargoFileName = CorbitMacroUtil.renderMacroString(task.getFileName(), handler, item);
		strAttPath = CorbitMacroUtil.renderMacroString(task.getAttachmentPath(), handler, item);
		strAttName = CorbitMacroUtil.renderMacroString(task.getAttachmentName(), handler, item);

		if (getUtil().doAttachFileToFile(strCargoFileName, strAttPath, strAttName))
			handler.log(FINER, new StringBuilder("Item <b> ").append(strAttPath).append("</b> was attached to Cargo File ").append(strCargoFileName).toString());
		else
			handler.log(WARNING, new StringBuilder("Item <b> ").append(strAttPath).append("</b> was not attached to Cargo File ").append(strCargoFileName).toString());
	}

	/**
	 * Picks the job's files from the item: a directory's files found recursively, a single file
	 * train item, or email attachments collected earlier. When the collection flag is set, each
	 * attachment item is stored in a weak bucket list and the method returns without creating a
	 * job. A later email data item reads that list and creates one job from all of them. Any other
	 * item creates a job with no files.
	 */
	@SuppressWarnings("unchecked")
	public void doCreateJob(CargoTaskCreateJobModel task, HandlingModel handler, IItemWrapper item, ServerActionCargo mod) throws ParseException {
		// CREATE THE JOB IN CARGO
		Map<Integer,String> mapJobMeta = new HashMap<>();
		List<IFileItem> lstFile = new ArrayList<>();
		List<LEmailAttachment> lstT = null;

		if ((item instanceof IFileItem) && ((IFileItem)item).isDirectory())
			addFiles(lstFile, (IFileItem)item);
		else if (item instanceof IFileTrainFileItem)
			lstFile.add((IFileTrainFileItem)item);
		else {
			if (task.isCollectingEmailAttachmentsInOneJob() && (item instanceof LEmailAttachment)) {
				log(FINER, "Single  attachment is not handled on it's own, reference is saved for later handling");
				// The key includes getVIID, so models with different VIIDs keep separate lists in
				// the same handler.
				lstT = (List<LEmailAttachment>)handler.getWeakBucketValue(new StringBuilder("collectiveFiles-").append(getVIID()).toString());
				if (lstT == null) {
					lstT = new ArrayList<>();
					// The bucket holds the same list instance that is filled next, so items added
					// later are visible through the bucket without storing it again.
					handler.setWeakBucketValue(new StringBuilder("collectiveFiles-").append(getVIID()).toString(), lstT);
				}
				
				lstT.add((LEmailAttachment)item);
				return;	// attachments are handled on it's own unless the collection flag has been set
			} else if (task.isCollectingEmailAttachmentsInOneJob() && (item instanceof LEmailData)) {
				log(FINER, "Checks all the collected attachments");
				lstT = (List<LEmailAttachment>)handler.getWeakBucketValue(new StringBuilder("collectiveFiles-").append(getVIID()).toString());
				if (lstT != null) {
					for (LEmailAttachment data : lstT)
						lstFile.add(new FTFile(data.getLocalFilePath()));
				}
			}
		}
		
		handler.log(FINER, "Creates job in Cargo");
		for (CargoMetadataModel meta : task.jobMetadata())
			mapJobMeta.put(meta.getMetadataID(), CorbitMacroUtil.renderMacroString(meta.getValue(), handler, item));
		
		// When an empty job is requested, an empty list is passed instead, so any files gathered
		// above are ignored.
		int iJobID = getUtil().doCreateJob(task.getProfileID(), task.isCreatingEmptyJob(), task.isCollectingEmailAttachmentsInOneJob(), mapJobMeta, task.isCreatingEmptyJob() ? new ArrayList<>(): lstFile);
		// Only a positive ID counts as success. With model name "Main" and ID 17, the bucket key
		// is "Main-jobID" and the value is "17"; a null name gives the key "null-jobID".
		if (iJobID > 0) {
			handler.log(FINER, new StringBuilder("Job created to Cargo, #").append(iJobID).append(" (will be added  to weak bucket <b>").append(getName()).append("-jobID</b>)").toString());
			handler.setWeakBucketValue(new StringBuilder(String.valueOf(getName())).append("-jobID").toString(), Integer.toString(iJobID));
		} else
			handler.log(Level.WARNING, "Job could not be created");
		
		mapJobMeta = null;
		lstFile = null;
	}
	
	/**
	 * Both IDs are passed to the util even when blank. Blank values only show as "-" in the log
	 * line.
	 */
	public void doForceUpdate(CargoTaskForceUpdateModel task, HandlingModel handler, IItemWrapper item, ServerActionCargo mod) throws ParseException {
		// FORCE UPDATE IN CARGO
		handler.log(FINER, "Forces broadcast in Cargo");
		String strJobID = CorbitMacroUtil.renderMacroString(task.getJobID(), handler, item);
		String strFileID = CorbitMacroUtil.renderMacroString(task.getFileID(), handler, item);

		handler.log(FINER, new StringBuilder("Job: ").append(strJobID.isBlank() ? "-" : strJobID).append(", File: ").append(strFileID.isBlank() ? "-" : strFileID).toString());
		
		if (getUtil().doForceUpdate(strJobID, strFileID))
			handler.log(Level.WARNING, "Force update is done");
		else
			handler.log(Level.WARNING, "Could not force update");
	}
	
	/**
	 * Any response other than exactly "1", including null, starts the fallback. If the task names
	 * an add-file action VCID, that component is looked up, given mod's log util and temporary
	 * logger, and executed with the same handler and queue. mod must be non-null when the fallback
	 * runs, and the found component must be a ServerActionCargo for the cast to succeed.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void doUpdateFile(CargoTaskUpdateFileModel task, HandlingModel handler, ItemQueue iq, IItemWrapper item, ServerActionCargo mod) throws ParseException, XPathExpressionException, IllegalArgumentException, WorkflowRuntimeException, IOException, InterruptedException, MessagingException {
		String strReckognitionFileID = CorbitMacroUtil.renderMacroString(task.getFileID(), handler, item);
		String strReckognitionFileName = CorbitMacroUtil.renderMacroString(task.getFileName(), handler, item);
		String strLocation = CorbitMacroUtil.renderMacroString(task.getFileLocation(), handler, item);
		Map<Integer,String> mapFileMeta = new HashMap<>();
		Map<Integer,String> mapJobMeta = new HashMap<>();

		for (CargoMetadataModel meta : task.fileMetadata())
			mapFileMeta.put(meta.getMetadataID(), CorbitMacroUtil.renderMacroString(meta.getValue(), handler, item));	
		
		for (CargoMetadataModel meta : task.jobMetadata())
			mapJobMeta.put(meta.getMetadataID(), CorbitMacroUtil.renderMacroString(meta.getValue(), handler, item));

		// UPDATE THE FILE IN CARGO
		log(FINER, "Updating file in Cargo");
		String strResponse = getUtil().doUpdateFile(strReckognitionFileID, strReckognitionFileName, task.getFileStatusID(), strLocation, mapJobMeta, mapFileMeta);
		
		log(FINER, new StringBuilder("Response: ").append(strResponse).append(", add file action VCID: ").append(task.getAddFileActionVCID()).toString());
		if (!"1".equals(strResponse)) {
			if (!task.getAddFileActionVCID().isBlank()) {
				IWComponentModel action = CorbitServer.getWComponentManager().getModelWithVCID(task.getAddFileActionVCID());
				log(FINER, new StringBuilder("Action with VCID: ").append(action).toString());
				if (action != null) {
					action.setLogUtil(mod.getLogUtil());
					action.setTemporaryLogger(mod.getTemporaryLogger());
					((ServerActionCargo)action).executeAction(handler, iq);
				} else
					log(Level.WARNING, "No selected action to handle non existing file in Cargo server");
			}
		}
	}
	
	/**
	 * Page size comes from the "portfolio.pageSize" property, falling back to the server default.
	 * Connection settings are read once here, so later changes take effect only after
	 * modelPropertySet drops this instance.
	 */
	public CargoUtil getUtil() {
		if (mutil == null) {
			int iPageSize = CorbitServer.getPrefManager().getIntProperty("portfolio.pageSize", ServerPropertiesManager.DEFAULT_PORTFOLIO_PAGESIZE);
			mutil = new CargoUtil(null, null, iPageSize);
			mutil.setData(getCargoScheme(), getCargoServerAddress(), getCargoPath(), getCargoServerPort());
			mutil.setLogger(CorbitServer.getCargoServerManager().getModelLogger(this));
		}
		return mutil;
	}

	/**
	 * Logs in with the stored user and password and returns the util's result. It builds the util
	 * first if none exists.
	 */
	public boolean login() throws InvalidKeyException, JSONException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, ClientProtocolException, URISyntaxException, IOException {
		return getUtil().doLogin(getCargoUser(), getCargoPassword());
	}
	
	/**
	 * The util is kept after the asynchronous logout, so the next getUtil call reuses it.
	 */
	public void logout() {
		getUtil().doLogoutAsync();
	}
	
	@Override
	protected void modelPropertySet(String strKey, String strValue, boolean fMoreUpdates) {
		// Changing host, port, user or "pw-login" logs out an existing session and drops the util
		// before the property is stored. Other keys leave the session alone.
		if ((mutil != null) && (("host".equals(strKey)) || ("port".equals(strKey)) || ("pw-login".equals(strKey)) || ("user".equals(strKey)))) {
			mutil.doLogoutAsync();
			mutil = null;
		}
		
		// The next getUtil call then builds a fresh util from the newly stored values.
		super.modelPropertySet(strKey, strValue, fMoreUpdates);
	}
	
	/**
	 * Unlike modelPropertySet, release keeps the util reference, and it does nothing if no util
	 * was ever built.
	 */
	public void release() {
		if (mutil != null)
			mutil.doLogoutAsync();
	}
}
