package se.obmevo.corbit.server;

import java.util.logging.Level;

/**
 * Actual scan of source. An instance is created from the SourceThread.
 *
 */
public class SourceScanThread extends Thread {

	// Shared
	private SourceThread mthr;
	
	/**
	 * Constructor
	 *
	 * @param thrgrp
	 * @param thr
	 */
	public SourceScanThread(ThreadGroup thrgrp, SourceThread thr) {
		// The thread name carries the workflow and source so a stuck scan can be identified.
		super(thrgrp, new StringBuilder("Scanner ").append(thr.getName()).append(" for workflow #").append(thr.getWorkflowVCID()).append(" and source ").append(thr.getSource().getName()).toString());
		
		// We never join this guy!
		setDaemon(true);
		
		// This thread will handle the shared stuff, not me!
		mthr = thr;
	}
	
	/**
	 * Run scan
	 *
	 */
	public void run() {
		
		ServerLiveWorkflowModel workflow;
		synchronized (mthr) {
			// Check scan already running - check for optimal use of resources
			if ((mthr.isScanning())) {
				// A scan already in progress wins, and this one leaves the scanning flag untouched.
				mthr.log(Level.FINER, "Cancels scan, source is not ready with previous scan");
				return;
			}
			
			// Retrieve actual workflow from live list - please!
			workflow = CorbitServer.getLiveWorkflowManager().getDataWithVCID(mthr.getWorkflowVCID());
			// The workflow may have left the live list. No scan is done and the flag is not set.
			if (workflow == null) {
				mthr.log(Level.FINER, "Cancels scan, the workflow for the source could not be found in server");
				return;
			}

			
			// Mark source as scanning
			mthr.setScanning(true);
		}
		
		// The flag is cleared in finally so a throwing doScan does not leave the source refusing
		// every later scan.
		try {
			// Sources that are not ServerSource toggle the flag but scan nothing.
			if (mthr.getSource() instanceof ServerSource) {
				((ServerSource)mthr.getSource()).doScan(workflow);
			}
			
		} finally {
			// Mark source as NOT scanning
			mthr.setScanning(false);
		}
		
		return;
	}
	
}
