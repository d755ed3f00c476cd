package se.obmevo.corbit.server;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;

import se.obmevo.LThread;
import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.IWorkflowSourceModel;
import se.obmevo.corbit.server.service.util.CorbitServerUtil;
import se.obmevo.corbit.server.util.ServerSourceUtil;
import se.obmevo.corbit.server.wc.source.ServerSourceFolder;
import se.obmevo.util.CommonUtil;
import se.obmevo.util.LogUtil;

/**
 * Source thread. This thread class is responsible for a source in its lifetime. Each source gets its own thread.
 * Method runImpl is not final
 *
 */
public class SourceThread extends LThread {

	// Shared
	private String mstrWorkflowVCID;
	private IWorkflowSourceModel msource;
	private boolean mfForceScan;
	/**
	 * This is the next scan time in epoch ms, and 0 or less means no scan is scheduled.
	 */
	private long mlNextScan;
	private boolean mfRunning;
	/**
	 * SourceScanThread sets this through setScanning around each scan.
	 */
	private boolean mfScanning;   // Is actually scanning or not?
	
	/**
	 * Constructor
	 *
	 * @param iThreadID
	 * @param util
	 * @param strThreadClass
	 * @param strWorkflowVCID
	 * @param source
	 */
	public SourceThread(int iThreadID, ServerSourceUtil util, String strThreadClass, String strWorkflowVCID, IWorkflowSourceModel source) {
		// Scan threads are created in this thread's group, which is the server's source thread
		// group.
		super(iThreadID, util, strThreadClass, "Source thread", CorbitServerUtil.getServer().getSourceThreadGroup());
		
		// Save workflow
		mstrWorkflowVCID = strWorkflowVCID;
		
		// Remember
		msource = source;
	}

	
	/**
	 * Force a new scan as soon as possible
	 *
	 */
	public void forceScan() {
		mfForceScan = true;
	}

	
	/**
	 * Returns HotFolder
	 *
	 * @return the current hot folder or NULL if source is not a folder source
	 */
	public File getHotFolder() {
		IWorkflowSourceModel source = getSource();
		// This returns null for sources that are not folder sources. pollFolder expects a folder
		// source.
		return (((source != null) && (source instanceof ServerSourceFolder)) ? ((ServerSourceFolder)source).getCurrentHotFolder() : null);
	}

	
	/**
	 * Returns Source
	 *
	 * @return the source
	 */
	public AWorkflowSourceModel getSource() {
		return (AWorkflowSourceModel)msource;
	}

	
	/**
	 * Returns WorkflowVCID
	 *
	 * @return the workflowVCID
	 */
	public String getWorkflowVCID() {
		return mstrWorkflowVCID;
	}


	/**
	 * Returns TRUE if this source thread is alive. This status indicates that the source has been assigned to
	 * the live workflow and will be used in the workflow. In contrast the super.isAlive() can return TRUE but
	 * the source is still being setup! It may be bound to a workflow or not...
	 *
	 * @return
	 */
	public boolean isReallyAlive() {
		// This needs both a live JVM thread and runImpl having started. mfRunning is cleared in
		// runImpl's finally.
		if (super.isAlive() && mfRunning) { return true; } 
		return false;
	}

	/**
	 * Returns TRUE if this source is scanning
	 * 
	 * @return
	 */
	public boolean isScanning() {
		return mfScanning;
	}

	
	/**
	 * Message logger
	 *
	 * @param level
	 * @param rgMessage
	 */
	public void log(Level level, Object... rgMessage) {
		// Messages are dropped when there is no source.
		if (getSource() != null) { getSource().log(level, rgMessage); }
	}
	

	/**
	 * Performs a timed scan. This scan e.g. adds files, changes schedule etc
	 * It has an automatic timeout.
	 * 
	 * @throws InterruptedException 
	 */
	private void performTimedScan() throws InterruptedException {
		IWorkflowSourceModel source = getSource();
		if (source != null) {
			
			// Check scan is not already running
			if (isScanning()) {
				log(Level.FINER, "Source is busy scanning, new scan cancelled");
				return;
			}
			
			// Timeout in seconds
			int iTimeout = 1800;
			
			Date dateStart = Calendar.getInstance().getTime();
			Date dateScanEnd = null;
			
			// Start new scan thread
			SourceScanThread thrScan = null;
			// 1800 s becomes 1,800,000 ms. When it expires, SourceTimeThread restarts the whole
			// source.
			SourceTimeThread thr = new SourceTimeThread(this, iTimeout * 1000);
			try {
				// Prepare threads and timeout detector
				thrScan = new SourceScanThread(getThreadGroup(), this);
				
				// Start scan in its own thread and wait for a timeout.
				// It is important that we are able to interrupt properly
				// If that does not happen, then the source is potentially stuck 
				// in a strange state and can not be used. It may be okay though
				// to restart the source in such a case.
				thr.start();
				thrScan.start();
				// If the timeout thread is already dead right after start, it is treated as an
				// interrupt and the scan is stopped.
				if (!thr.isAlive()) { throw new InterruptedException(); }
				// Waiting by sleeping means an interrupt of this thread lands in the catch below,
				// which then interrupts the scan thread.
				while (thrScan.isAlive()) {
					sleep(50);    // Slower
				}
				
			} catch (InterruptedException e) {
				
				// Was interrupted or timeout occurred!
				try {
					// Interrupt scan
					log(Level.WARNING, "Source scan was interrupted", e);
					thrScan.interrupt();
				} catch (Exception e1) {
				}
				
				// Let the problem be known
				throw e;
			} finally {
				try {
					if (thr != null) {
						// Stopping the timeout thread once the scan has ended means a restart only
						// fires for scans lasting longer than the timeout.
						thr.interrupt(); 
					}
				} catch (Exception e) {
				}
			}

			dateScanEnd = Calendar.getInstance().getTime();
			log(Level.FINE, "Scan is done in ", dateScanEnd.getTime()-dateStart.getTime(), " ms");

			dateStart = null;
			dateScanEnd = null;
			thr = null;
			thrScan = null;
		}
		source = null;
	}
	
	
	/**
	 * Polls folder, detects new files and deleted files
	 * 
	 * @param watcher
	 */
	private void pollFolder(WatchService watcher) throws Exception {
		WatchKey key = null;
		
		WatchEvent.Kind<?> kind = null;
		WatchEvent<Path> ev = null;
		Path filename = null;
		File fileSource = null;
		
		// Sets collapse repeated events, so a file modified several times in one pass goes to
		// filePolled once. A file both created and deleted in one pass is in both sets, and new
		// files are handled first.
		Set<File> lstNewOrChanged = new HashSet<>();
		Set<File> lstDeleted = new HashSet<>();
		
		// Scan once before starting to poll
		log(Level.INFO, "Initial scan for folder watch");
		// The initial scan picks up files that were already present before the watch is
		// registered.
		performTimedScan();
				
		// Register
		log(Level.FINE, "Starts folder watch on <b>" + getHotFolder().toPath() + "</b>");
		// OVERFLOW is delivered even though only create, delete and modify are registered.
		key = getHotFolder().toPath().register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
		
		// Changes?
		while (true) {
			
			// Treat with caution
			sleepAndCheck(50);
			
			// Clear old
			lstNewOrChanged.clear();
			lstDeleted.clear();
			
			// Get stuff
			for (WatchEvent<?> event : key.pollEvents()) {
				kind = event.kind();
				
				// OVERFLOW means events were lost, and a full rescan picks up whatever was missed.
				if (kind == StandardWatchEventKinds.OVERFLOW) {
					// Rescan!
					performTimedScan();
					
				} else {
					ev = (WatchEvent<Path>)event;
					filename = ev.context();
					fileSource = getHotFolder().toPath().resolve(filename).toFile();
					
					// Log
					if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
						lstDeleted.add(fileSource);
						log(Level.FINER, "File deleted <b>" + fileSource + "</b>");
					} else {
						// A delete earlier in this pass goes first, so the file written again counts as new
						if (lstDeleted.remove(fileSource)) { ((ServerSourceFolder) getSource()).fileDeleted(fileSource); }
						lstNewOrChanged.add(fileSource);
						log(Level.FINER, "Polled file <b>" + fileSource + "</b> (" + kind + ")");
					}
				}
			}
	
			// Reset to avoid troubles
			boolean valid = key.reset();
			
			// Process one and one to avoid overload
			//
			// NOTE: We have already checked event type
			//
			for (File file : lstNewOrChanged) {
				// The key was reset before this, so events arriving while files are handled are
				// kept for the next pass.
				((ServerSourceFolder) getSource()).filePolled(file);
			}
			
			// Process deletions
			for (File file : lstDeleted) {
				((ServerSourceFolder) getSource()).fileDeleted(file);
			}
			
	        // Fault
	        if (!valid) {
	            // An invalid key ends polling normally. runAuto then returns, and runImpl's
	            // finally deactivates the source.
	            log(Level.WARNING, "Input folder <b>", getHotFolder().getPath(), "</b> is no longer accessible, stops polling");
	            break;
	        }
		}
	}
	

	/**
	 * Run source
	 *
	 */
	public void runImpl() {
		try {
			// Active!
			mfRunning = true;
			
			// Wait for a while - this can perhaps help the source...
			sleepAndCheck(500);
			
			// Notify - this is really an important message
			log(Level.INFO, "Activating source (thread class " + getThreadClass() + ", ID " + getLocalThreadID() + ")");
			log(Level.FINER, "Thread holder current ID: " + getThreadIDHolder().getCurrentThreadID(getThreadClass()));
			
			// Tell source is alive
			CorbitServer.getSourceUtil().setActive(getWorkflowVCID(), getSource(), true);

			// Source model
			IWorkflowSourceModel source = getSource();
			
			// We can possibly be activated several times, for instance when the source fails several stages after
			// each other. Therefore we need to make sure that the source is prepared - otherwise scans will fail!
			if (source != null) {
				// Every source must be a ServerSource, or this cast fails and the error is logged
				// as SEVERE. Preparation is retried every 30 s until it succeeds or the thread is
				// interrupted.
				while (!((ServerSource)source).prepareSourceBeforeScan()) {
					// Nope, I'm not ready yet!
					log(Level.WARNING, "Source could not prepare for scan, will sleep 30 seconds before trying again");
					sleepAndCheck(30000);
				}
				
				// Run source mode
				if (source.isAutoFolderScan()) {
					runAuto();
				} else {
					runNormal();
				}
			}
			source = null;

		} catch (InterruptedException e) { 
			// Interrupts are the normal stop path, so they are logged at INFO only.
			log(Level.INFO, "Source is interrupted", e);
			
		} catch (Exception e) { 
			log(Level.SEVERE, "Error running source", e);
			
		} finally {
			// Terminating
			log(Level.FINE, "Deactivating source (ID " + getLocalThreadID() + ")");
			
			// Reset next scan as the source is stopped
			CorbitServer.getLiveWorkflowManager().getDataWithVCID(getWorkflowVCID()).setNextSourceScan(getSource().getVCID(), 0);

			// Take down source!
			CorbitServer.getSourceUtil().setActive(getWorkflowVCID(), getSource(), false);
			log(Level.FINE, "Source fully stopped");
			
			// Inactive...
			mfRunning = false;
		}
	}

	
	/**
	 * Run in automatic mode
	 * 
	 * @throws InterruptedException
	 */
	private void runAuto() throws InterruptedException {
		// A next-scan value of -100 marks auto mode for this source, 0 marks it as stopped, and a
		// positive value is the next scan time in epoch ms.
		WatchService watcher = null;
		
		// Minus indicates auto mode
		CorbitServer.getLiveWorkflowManager().getDataWithVCID(getWorkflowVCID()).setNextSourceScan(getSource().getVCID(), -100);

		// Try to create watch service
		try {
			// If no watch service can be created, the source falls back to scheduled scans.
			watcher = FileSystems.getDefault().newWatchService();
		} catch (Exception e) {
			log(Level.WARNING, "Could not create input folder system watcher", e);
		}
		
		// Start watching?
		if (watcher != null) {
			log(Level.FINE, "Source is set for automatic polling");
			// An interrupt here is a normal shutdown and ends the method. Any other failure falls
			// back to scheduled scans.
			try {
				// Polls input folder rather than using schedules
				pollFolder(watcher);
				
			} catch (InterruptedException e) {
				// Normal shutdown
				
			} catch (Exception e) { 
				// Fault
				log(Level.WARNING, "Could not poll input folder, will use traditional scans", e);

				// Start normal mode
				runNormal();	
			} finally {
				try {
					watcher.close();
				} catch (Exception e) {
				}
			}
			
		} else {
			// Fault
			log(Level.WARNING, "Could not create system watcher, will use traditional scans");
			
			// Start normal mode
			runNormal();
		}		
	}

	
	/**
	 * Run in normal mode
	 * 
	 * @throws InterruptedException
	 */
	private void runNormal() throws InterruptedException {
		// In auto-folder-scan mode, reached here only as a fallback, the first scan runs 1 s after
		// start and later ones 30 s after each scan ends.
		long lAutoScanTime = 30000;     // 30 seconds
		
		// Source model
		IWorkflowSourceModel source = getSource();

		// Log - first scan as soon as possible
		mlNextScan = (source != null ? (source.isAutoFolderScan() ? System.currentTimeMillis() + 1000 : source.getSchedule().calculateNext(true).longValue()) : 0);
		CorbitServer.getLiveWorkflowManager().getDataWithVCID(getWorkflowVCID()).setNextSourceScan(getSource().getVCID(), mlNextScan);

		// Run until stopped by user or runtime exception
		while (true) {
			
			// Log
			log(Level.INFO, LogUtil.wrapCollapsible(new StringBuilder("Next scan: <b>").append((mlNextScan <= 0 ? "not set" : CommonUtil.getTime(mlNextScan, "yyyy-MM-dd HH:mm:ss"))).toString(), 
													new StringBuilder("<h5>Schedule</h5>").append((source != null ? source.getSchedule().toHTMLString() : "Not existing")).toString()));
	
			// The loop waits while no scan is set (0 or less) or the due time is still ahead,
			// checking 10 times a second. Forced scans run here without moving the schedule.
			while ((mlNextScan <= 0) || (mlNextScan - System.currentTimeMillis() > 0)) {
				// Check while waiting - 10x/s
				sleepAndCheck(100);
				if (mfForceScan) { 
					// Forced scan requested
					mfForceScan = false;
					log(Level.INFO, "Forced scan");
					performTimedScan();
				}
			}
			
			// Do perform scan, maybe ready but not yet stopped!
			if (mlNextScan > 0) { 
				performTimedScan();
			}
			
			// Calculate next now! When doing the next scan the plugins are up to date
			mlNextScan = (source != null ? (source.isAutoFolderScan() ? System.currentTimeMillis() + lAutoScanTime : source.getSchedule().calculateNext(false).longValue()) : 0);
			// The next time is computed after the scan ends, so in auto mode a long scan delays
			// the next one instead of stacking scans.
			CorbitServer.getLiveWorkflowManager().getDataWithVCID(getWorkflowVCID()).setNextSourceScan(getSource().getVCID(), mlNextScan);
		}
	}
	
	
	/**
	 * Sets Scanning
	 * 
	 * @param f
	 */
	public void setScanning(boolean f) {
		mfScanning = f;
	}
	
	/**
	 * Returns name
	 *
	 * @return
	 */
	public String toString() {
		return (getSource() == null ? "[no source]" : getSource().getName());
	}

	
	/**
	 * Timeout thread
	 *
	 */
	public class SourceTimeThread extends Thread {
		
		private int miTimeout;
		
		/**
		 * Constructor
		 *
		 * @param thr
		 * @param iTimeout time in ms
		 */
		public SourceTimeThread(SourceThread thr, int iTimeout) {
			super(CorbitServerUtil.getServer().getSourceThreadGroup(), new StringBuilder("Scan timeout ").append(thr.getName()).toString());
			
			// Do not care about joining
			setDaemon(true);
			
			// Totally OK
			miTimeout = iTimeout;
		}

		/**
		 * Run
		 *
		 */
		public void run() {
			// Sleep is static, so it pauses this timeout thread, since run executes on it. An
			// interrupt means the scan finished in time.
			try {
				// Go sleeping for a while!
				this.sleep(miTimeout);

				// Restart the source when the scan timeout is reached
				log(Level.WARNING, "Scan timed out, restarting source");
				// The outer SourceThread's workflow and source are the ones restarted.
				CorbitServer.getSourceUtil().restartSource(getWorkflowVCID(), getSource());
				log(Level.FINE, "Restart of source  is done.");

			} catch (InterruptedException e) {
				// OK!
				
			} catch (Exception e) {
				// Unexpected
				log(Level.SEVERE, "Error in source timeout thread", e);
			}
		}
	}
	
}
