package se.obmevo.corbit.stationcomponent.source;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;

import se.obmevo.ChecksumType;
import se.obmevo.IItemWrapper;
import se.obmevo.LThread;
import se.obmevo.ThreadIDHolder;
import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.IWorkflowModel;
import se.obmevo.corbit.common.SourceDetectedItem;
import se.obmevo.corbit.common.notification.FTWarning;
import se.obmevo.corbit.common.wcomponent.source.SourceMultiFolderModel;
import se.obmevo.corbit.core.CorbitServer;
import se.obmevo.corbit.core.ServerSource;
import se.obmevo.corbit.core.ServerWorkflowModel;
import se.obmevo.corbit.core.util.ServerSourceUtil;
import se.obmevo.corbit.migrate.MigrationV6Util;
import se.obmevo.core.LUtil;

/**
 * This class is responsible for the handling of a source multi folder.
 * This includes the different properties of a source folder as well as 
 * detecting changes on the source paths.
 *
 */
public class ServerSourceMultiFolder
	extends SourceMultiFolderModel
    implements ServerSource, ThreadIDHolder
{

	private static final long serialVersionUID = 1L;

	@Override
	protected void checkModelPropertiesImpl()
	{
		String strOld = null;

		super.checkModelPropertiesImpl();

		// Migrates the old scanSchedule property
		strOld = getModelProperty("scanSchedule", "");
		if (strOld.length() > 0)
		{
			setSchedule(
				MigrationV6Util.formatV6Schedule(
					strOld,
					"true".equals(getModelProperty(".scanAtActivation", "")),
					Integer.parseInt(getModelProperty(".safetyMargin", "10"))));
			removeModelProperty("scanSchedule");
			removeModelProperty(".scanAtActivation");
			removeModelProperty(".safetyMargin");
		}
	}

	/**
	 * Creates the checksum for the argument.
	 * If checksum fails "noChecksum" is returned and used for checksum
	 *
	 *
	 * @param object the file look for the checksum for
	 * @param fInitial true if this is the initial creation of a detected item
	 *
	 * @return the checksum as a string
	 */
	@Override
	public String createChecksum(
		Object object, boolean fInitial)
	{
		try
		{
			return LUtil.checksum((File) object, ChecksumType.SHA_256);
		}
		catch (NoSuchAlgorithmException | IOException except)
		{
		}
		return "noChecksum";
	}

	/**
	 * This will do a scan of the source paths to find new files for handling.
	 * Each readable hot folder is scanned in its own thread.
	 *
	 *
	 * @param workflow the parent workflow, used to clean up detected items
	 */
	@Override
	public void doScan(IWorkflowModel workflow)
	{
		File fileHot = null;

		// Each scan round gets a new id; getCurrentThreadID reports it for the "scanner" class, so
		// threads from earlier rounds carry an older id.
		SCAN_THREAD_ID++;

		for (String strHot : getHotfolderPaths())
		{
			fileHot = new File(strHot);

			// Some error checking before huge scan
			if (!fileHot.canRead())
			{
				log(Level.SEVERE, "The hot folder can not be read: ",
					fileHot == null ? "-" : fileHot.getPath());
				fireError(new FTWarning(
						"hotfolderNotFound",
						2,
						fileHot == null ? "-" : fileHot.getPath(),
						this));
			}
			else
			{
				// Threads are started and not waited for, so doScan returns before scanning
				// finishes.
				new ScanThread(SCAN_THREAD_ID, this, SCAN_THREAD_KEY,
					fileHot, workflow).start();
			}
		}
		fileHot = null;
	}

	/**
	 * The worker thread being responsible for scanning hot folders.
	 * 
	 */
	public class ScanThread
	    extends LThread
	{
		private File mfile;
		private IWorkflowModel mworkflow;

		public ScanThread(int iThreadID, ThreadIDHolder manager, 
			String strThreadClass, File file, IWorkflowModel workflow)
		{
			super(iThreadID, manager, strThreadClass, "Folder scan - "
				+ file.getName(), null);
			mfile = file;
			mworkflow = workflow;
		}

		/**
		 * @param fileHot the folder on disk to scan
		 * @param strRootFolder the root folder of the scan
		 * 
		 * @throws InterruptedException 
		 */
		private void doScan(File fileHot, String strRootFolder)
			throws InterruptedException
		{
			String[]				    rgstrEntry = null;
			File						fileTmp = null;
			SourceDetectedItem			item = null;

			// Cleans up detecteditems that are reported already and not present any more
			ServerSourceUtil.cleanupDetectedItems(
				getWorkflow(), (AWorkflowSourceModel) getThreadIDHolder());

			ServerSourceMultiFolder.this.log(Level.FINE, "Scans <b>", fileHot, "</b>");

			// An interrupt here propagates and ends the whole thread via runImpl.
			sleepAndCheck(5);

			rgstrEntry = fileHot == null ? null : fileHot.list();
			int iM = rgstrEntry == null ? 0 : rgstrEntry.length;
			for (int i = 0; i < iM; i++)
			{

				// Skip more handling if no longer active
				if (!CorbitServer.getSourceUtil().isActive(
					ServerSourceMultiFolder.this))
				{
					break;
				}

				// Sleeps between entries as there may be many files in this folder
				// which will impose a high diskload on the server
				try
				{
					sleepAndCheck(3);
				}
				catch (InterruptedException ie)
				{
					// Stops only this folder level; a nested call returns normally and its parent
					// keeps scanning.
					break;
				}

				fileTmp = new File(fileHot, rgstrEntry[i]);

				// Skip files that are hidden and the source says so
				if (ServerSourceMultiFolder.this.isIgnoringInvisible() && LUtil.isHidden(fileTmp))
				{
					continue;
				}

				// Zero size folder/file check
				if (ServerSourceMultiFolder.this.isIgnoringZeroSized()
					&& (fileTmp.isFile()
						? fileTmp.length() == 0
						: (fileTmp.list() == null
							|| fileTmp.list().length == 0)))
				{
					ServerSourceMultiFolder.this.log(Level.FINE,
						ServerSourceMultiFolder.this.createLogDiv(null, fileTmp,
							AWorkflowSourceModel.LogType.IGNORED,
							"File is zero sized!"));
					continue;
				}

				// The root stays the top hot folder through recursion, so pathFromRoot is relative
				// to it.
				item = new SourceDetectedItem(
					fileTmp.getPath(),
					fileTmp,
					fileTmp.getName(),
					strRootFolder,
					ServerSourceMultiFolder.this.createChecksum(fileTmp, true),
					fileTmp.lastModified(),
					ServerSourceMultiFolder.this.getSchedule().getSafetyMargin());

				// Several scan threads add to this one list, so check and add happen under one
				// lock.
				synchronized (ServerSourceMultiFolder.this.detectedItems())
				{
					if (!ServerSourceMultiFolder.this.detectedItems().contains(item))
					{
						ServerSourceMultiFolder.this.log(Level.FINE, "Adds file to handle: ", fileTmp);
						ServerSourceMultiFolder.this.detectedItems().add(item);
					}
					else
					{
						ServerSourceMultiFolder.this.log(Level.FINER,
							"File is already detected: ", fileTmp);
					}
				}

				// Calls this recursivly if current file is actually a folder
				if (fileTmp.isDirectory() && ServerSourceMultiFolder.this.isScanSubfolders())
				{
					doScan(fileTmp, strRootFolder);
				}
			}

			rgstrEntry = null;
			fileTmp = null;
			item = null;
		}

		/**
		 * @return the workflow
		 */
		private IWorkflowModel getWorkflow()
		{
			return mworkflow;
		}

		public void runImpl()
		{
			try
			{
				doScan(mfile, mfile.getPath());
			}
			catch (InterruptedException ieie)
			{
				// Just quits
			}
		}
	}

	public int getCurrentThreadID(String strThreadClass)
	{
		// Any other thread class gets 0.
		if (SCAN_THREAD_KEY.equals(strThreadClass))
		{
			return SCAN_THREAD_ID;
		}

		return 0;
	}

	/**
	 * Notifies the source util that the active state of this source changed
	 *
	 * @param fActive if source should be active or not
	 * @param workflow workflow this is active in
	 */
	@Override
	public void setActive(boolean fActive, ServerWorkflowModel workflow)
	{
		CorbitServer.getSourceUtil().sourceActiveStateChanged(workflow, this, fActive);
	}

	/**
	 * Starts handling a file by firing a handling request
	 *
	 *
	 * @param item the detected item for this file
	 */
	@Override
	public void startHandle(SourceDetectedItem item)
	{
		FTFile fileHandle = new FTFile(
			((File) item.getObject()).getPath());

		// Root "/in", file "/in/a/b.pdf" gives "/a". Unlike the single folder source, exceptions
		// here reach the caller.
		fileHandle.setPathFromRoot(((File) item.getObject())
			.getParent()
			.substring(item.getRootFolder().length()));
		fireHandleFile(fileHandle, item);

		fileHandle = null;
	}

	@Override
	public IItemWrapper updateItemForHandling(
		String strDetectedUID,
		IItemWrapper item)
	{
		return item;
	}

	/**
	 * Transient, so it is not serialized; counts up once per doScan call.
	 */
	private transient volatile int SCAN_THREAD_ID = 0;
	private static final String SCAN_THREAD_KEY = "scanner";
}
