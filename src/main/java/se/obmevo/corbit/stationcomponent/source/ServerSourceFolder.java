package se.obmevo.corbit.stationcomponent.source;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import se.obmevo.ChecksumType;
import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.IWorkflowModel;
import se.obmevo.corbit.common.SourceDetectedItem;
import se.obmevo.corbit.common.notification.FTWarning;
import se.obmevo.corbit.common.util.CorbitMacroUtil;
import se.obmevo.corbit.common.wcomponent.source.SourceFolderModel;
import se.obmevo.corbit.core.CorbitServer;
import se.obmevo.corbit.core.ServerSource;
import se.obmevo.corbit.core.ServerWorkflowModel;
import se.obmevo.corbit.core.util.ServerSourceUtil;
import se.obmevo.corbit.migrate.MigrationV6Util;
import se.obmevo.core.LUtil;

/**
 * This class is responsible for the handling of a source folder.
 * This includes the different properties of a source folder as well as 
 * detecting changes on the source path.
 *
 */
public class ServerSourceFolder
	extends SourceFolderModel
    implements ServerSource
{

	private static final long serialVersionUID = 1L;

	/**
	 * Orders detected items, unreported items first, then by modification time
	 * or by name depending on the source configuration.
	 *
	 */
	public class SourceDetectedComparator
	    implements Comparator<SourceDetectedItem>
	{
		private ServerSourceFolder msource;

		public SourceDetectedComparator(ServerSourceFolder source)
		{
			msource = source;
		}

		/**
		 * Compares two items by reported state, then by modification time or name.
		 */
		@Override
		public int compare(SourceDetectedItem o1, SourceDetectedItem o2)
		{
			// To make sure the unreported gets at the top
			if (o1.isReported() != o2.isReported())
			{
				// Unreported items always sort before reported ones, whatever the configured
				// order, so a reported o1 returns 1 to sort after o2.
				return o1.isReported() ? 1 : -1;
			}

			// Order as configured
			if (getSource().isHandlingInModTimeOrder())
			{
				// Long.compareTo avoids the overflow that subtracting two longs could cause;
				// oldest first, e.g. 1000 vs 2000 gives -1.
				return Long.valueOf(o1.getModificationTime())
					.compareTo(Long.valueOf(o2.getModificationTime()));
			}
			else
			{
				// String.compareTo is case sensitive, so "B" sorts before "a".
				return o1.getName().compareTo(o2.getName());
			}
		}

		/**
		 * @return the source
		 */
		private ServerSourceFolder getSource()
		{
			return msource;
		}

	}

	@Override
	protected void checkModelPropertiesImpl()
	{
		String strOld = null;

		super.checkModelPropertiesImpl();

		// Migrates the old scanSchedule property
		strOld = getModelProperty("scanSchedule", "");
		// Runs only while the old property is non-empty; removing it afterwards keeps the
		// migration from repeating. All three old values are read before any is removed. A missing
		// safety margin defaults to "10", while a non-numeric one makes parseInt throw.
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
			// Every read or digest failure gives the same "noChecksum" string, so all unreadable
			// files share one checksum.
			return LUtil.checksum((File) object, ChecksumType.SHA_256);
		}
		catch (NoSuchAlgorithmException | IOException except)
		{
		}
		return "noChecksum";
	}

	/**
	 * Will create a personalized comparator used to compare already detected items during a scan.
	 *
	 * @return comparator to use
	 */
	@Override
	public Comparator<SourceDetectedItem> createDetectedComparator()
	{
		// A new comparator per call, bound to this source, so the order setting is read at compare
		// time, not at creation.
		return new SourceDetectedComparator(this);
	}

	/**
	 * This will do a scan of the source path to find new files for handling.
	 *
	 * @param workflow the parent workflow, used to clean up detected items
	 */
	@Override
	public void doScan(IWorkflowModel workflow)
	{
		String strFolder = null;
		File fileHot = getCurrentHotFolder();
		List<SourceDetectedItem> lstCurrent = new ArrayList<SourceDetectedItem>();

		// Keeps track of all those items that IS still detected (current detected when job done)
		List<SourceDetectedItem> lstCurrentPresent = new ArrayList<SourceDetectedItem>();

		// Keeps track of all those items that is no longer present and should be removed
		// from current detected items
		List<SourceDetectedItem> lstCurrentRemove = new ArrayList<SourceDetectedItem>();

		// Snapshot taken before scanning: items added during this scan are not in it and so cannot
		// be removed in this round.
		lstCurrent.addAll(detectedItems());

		// Some error checking before huge scan
		if (fileHot == null)
		{
			log(Level.SEVERE, "No hot folder specified");
			fireError(new FTWarning(
					"hotfolderNotFound",
					2,
					strFolder == null ? "-" : strFolder,
					this));
		}
		else if (!fileHot.canRead())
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
			try
			{
				// Throwable is caught so the removal step below still runs; items not marked
				// present before the failure get removed.
				doScanImpl(workflow, fileHot, lstCurrent, lstCurrentPresent);
			}
			catch (Throwable e)
			{
				log(Level.SEVERE, "Unexpected error during scan", e);
			}
		}

		// Finds out what items that IS no longer present
		for (SourceDetectedItem item : lstCurrent)
		{
			// With no hot folder or an unreadable one, nothing is marked present, so every
			// previously detected item is removed. Matching uses equals.
			if (! lstCurrentPresent.contains(item))
			{
				lstCurrentRemove.add(item);
			}
		}

		// Removes items that are no longer present
		log(Level.FINE,
			"Handling items that has been detected and that is no longer "
			+ "present: "
			+ lstCurrentRemove.size()
			+ ", current detected size: "
			+ lstCurrent.size());

		for (SourceDetectedItem item : lstCurrentRemove)
		{
			log(Level.FINE, "Removes item that is no longer present: "
				+ item.getObject());
			detectedItems().remove(item);
		}
		strFolder = null;
	}

	/**
	 * @param workflow
	 * @param fileHot scan folder
	 * @param lstCurrent all items detected during prev call
	 * @param lstCurrentPresent items that are present in new round
	 */
	private void doScanImpl(
		IWorkflowModel workflow,
		File fileHot,
		List<SourceDetectedItem> lstCurrent,
		List<SourceDetectedItem> lstCurrentPresent)
	{
		String[]				    rgstrEntry = null;
		File						fileTmp = null;

		// Cleans up detecteditems that are reported already and not present any more
		ServerSourceUtil.cleanupDetectedItems(workflow, this);

		log(Level.FINE, "Scans <b>", fileHot,
			"</b>, has " + lstCurrent.size() + ", detected items");

		try
		{
			Thread.sleep(5);
		}
		catch (Exception e)
		{
			// Dont care
		}

		// list() returns null for a non-directory or an I/O error; treated as no entries.
		rgstrEntry = fileHot == null ? null : fileHot.list();
		int iM = rgstrEntry == null ? 0 : rgstrEntry.length;
		for (int i = 0; i < iM; i++)
		{

			// Skip more handling if no longer active
			if (!CorbitServer.getSourceUtil().isActive(this))
			{
				log(Level.FINER, "This source is not active, cancels scan");
				break;
			}

			// Sleeps between entries as there may be many files in this folder
			// which will impose a high diskload on the server
			try
			{
				// 3 ms per entry: 10,000 entries add at least 30 seconds to a scan. An interrupt
				// stops the scan.
				Thread.sleep(3);
			}
			catch (InterruptedException ie)
			{
				// Keeps the interrupt status and stops scanning
				Thread.currentThread().interrupt();
				break;
			}

			fileTmp = new File(fileHot, rgstrEntry[i]);

			// Skip files that are hidden and the source says so
			if (isIgnoringInvisible() && LUtil.isHidden(fileTmp))
			{
				continue;
			}

			// Zero size folder/file check
			if (isIgnoringZeroSized()
				&& (fileTmp.isFile()
					? fileTmp.length() == 0
					: (fileTmp.list() == null
						|| fileTmp.list().length == 0)))
			{
				log(Level.FINE,
					createLogDiv(null, fileTmp, AWorkflowSourceModel.LogType.IGNORED,
						"File is zero sized!"));
				continue;
			}

			// Check if this item is still present
			for (SourceDetectedItem itemCurrent : lstCurrent)
			{
				// Matches on File.equals of the stored object; only the first match is marked
				// present.
				if (itemCurrent.getObject().equals(fileTmp))
				{
					lstCurrentPresent.add(itemCurrent);
					break;
				}
			}

			// Called for every entry, even already detected ones, so each scan computes a SHA-256
			// checksum of every file; the item is added only if no equal item exists.
			registerFile(fileTmp, false);

			// Calls this recursivly if current file is actually a folder
			if (fileTmp.isDirectory() && isScanSubfolders())
			{
				// Nested folders reuse the same lists and register with the top hot folder as
				// root, so pathFromRoot stays relative to it.
				doScanImpl(workflow, fileTmp, lstCurrent, lstCurrentPresent);
			}
		}

		rgstrEntry = null;
		fileTmp = null;
	}

	/**
	 * Item is added as being reported for handling.
	 * Will go past the next scan as this is in reported state
	 *
	 * @param fileSource file that was polled
	 */
	@Override
	public void filePolled(File fileSource)
	{
		SourceDetectedItem item = null;

		// Check that we should process this file
		if (isIgnoringInvisible() && LUtil.isHidden(fileSource))
		{
			return;
		}

		// Zero size folder/file check
		if (isIgnoringZeroSized()
			&& (fileSource.isFile()
				? fileSource.length() == 0
				: (fileSource.list() == null
					|| fileSource.list().length == 0)))
		{
			log(Level.FINE,
				createLogDiv(null, fileSource, AWorkflowSourceModel.LogType.IGNORED,
					"File is zero sized!"));
			return;
		}
		item = registerFile(fileSource, true);
		if (item == null)
		{
			return;
		}
		// registerFile returns the stored item when an equal one was already detected, so the zero
		// interval and the handling below apply to that stored object.
		item.setSafetyInterval(0);
		log(Level.INFO,
			createLogDiv(
				item, item.getObject(),
				AWorkflowSourceModel.LogType.POLLED,
				"Detected items: #" + detectedItems().size()));
		startHandle(item);
	}

	/**
	 * Returns the current hot folder, the path is resolved using parameters
	 *
	 * @return the resolved hot folder, or null if it could not be calculated
	 */
	public File getCurrentHotFolder()
	{
		File fileHot = null;
		String strFolderRaw = null;
		String strFolder = null;
		Map<String, Object> mapMeta = new HashMap<String, Object>();

		if (getLogUtil() != null)
		{
			if (getLogUtil().getLogger() != null)
			{
				mapMeta.put("System.logger", getLogUtil().getLogger());
			}
			if (getLogUtil().getWorkflow() != null)
			{
				mapMeta.put("System.workflow", getLogUtil().getWorkflow());
			}
		}

		try
		{
			strFolderRaw = getHotfolder();
			// Macros are expanded on every call, so the folder can differ between calls; on a
			// parse error null is returned.
			strFolder = CorbitMacroUtil.parseMacroText(
					strFolderRaw,
					mapMeta,
					null,
					null,
					null,
					null);
			fileHot = new File(strFolder);
		}
		catch (ParseException pe)
		{
			log(Level.SEVERE,
				"Hotfolder could not be calculated from <b>"
				+ strFolderRaw
				+ "</b>",
				pe);
		}

		// Clean up memory
		strFolderRaw = null;
		strFolder = null;

		return fileHot;
	}

	/**
	 * Create a proper detected object for the file and adds it as being detected already.
	 *
	 *
	 * @param file file to add to detected
	 * @param fReported true if the item should be marked as reported
	 *
	 * @return item that is created, or the equal item already stored, or null if the hot folder
	 *         could not be calculated
	 */
	private SourceDetectedItem registerFile(File file, boolean fReported)
	{
		// The root is the hot folder resolved now; startHandle strips its length from the parent
		// path.
		File fileRoot = getCurrentHotFolder();
		if (fileRoot == null)
		{
			return null;
		}
		SourceDetectedItem item = new SourceDetectedItem(
			file.getPath(),
			file,
			file.getName(),
			fileRoot.getPath(),
			createChecksum(file, true),
			file.lastModified(),
			getSchedule().getSafetyMargin());

		if (fReported)
		{
			item.setReported(true);
		}

		// Check and add under one lock so concurrent registrations do not add the same item twice.
		synchronized (detectedItems())
		{
			if (!detectedItems().contains(item))
			{
				log(Level.FINE, "Adds file to handle: ", file);
				detectedItems().add(item);
			}
			else
			{
				log(Level.FINE, "File is already detected: ", file);
				for (SourceDetectedItem itemStored : detectedItems())
				{
					if (itemStored.equals(item))
					{
						if (fReported)
						{
							itemStored.setReported(true);
						}
						item = itemStored;
						break;
					}
				}
			}
		}
		return item;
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
		try
		{
			FTFile fileHandle = new FTFile(
				((File) item.getObject()).getPath());

			// Root "/in", file "/in/a/b.pdf": parent "/in/a" gives "/a"; a file directly in root
			// gives "". A root longer than the parent throws here and is logged below.
			fileHandle.setPathFromRoot(((File) item.getObject())
				.getParent()
				.substring(item.getRootFolder().length()));
			fireHandleFile(fileHandle, item);

			fileHandle = null;
		}
		catch (Exception e)
		{
			log(Level.SEVERE, "Could not fire handling request", e);
		}
	}

	@Override
	public IItemWrapper updateItemForHandling(
		String strDetectedUID,
		IItemWrapper item)
	{
		return item;
	}

}
