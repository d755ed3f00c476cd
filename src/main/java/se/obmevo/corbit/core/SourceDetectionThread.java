/*
 * Runs a background loop that asks the server's source utility to check sources every 100 ms until
 * the thread is interrupted.
 */
package se.obmevo.corbit.core;

import com.bravea.BraveaThread;

import java.util.logging.Level;

import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.core.util.ServerSourceUtil;
import se.obmevo.core.LUtil;

public class SourceDetectionThread extends BraveaThread {
	public AWorkflowSourceModel msource;
	
	public SourceDetectionThread(int iThreadID, ServerSourceUtil manager, String strThreadClass) {
		super(iThreadID, manager, strThreadClass, "Source detection thread");
	}
	
	private void checkSources() {
		CorbitServer.getSourceUtil().checkSources();
	}
	
	public void runImpl() {
		long lLogTime = 120000;
		long lDelay = 100; 
		try {
			LUtil.log(Level.INFO, "Starts source detection thread with ID "+getLocalThreadID());
			while (true) {
				// The only way out is an InterruptedException, taken to come from sleepAndCheck
				// because checkSources declares none; it ends the loop and logs the thread's end.
				sleepAndCheck(lDelay);
				lLogTime -= lDelay;
				checkSources();
				if (lLogTime <= 0) {
					lLogTime = 120000;
				}
			}
		} catch (InterruptedException e) {
			LUtil.log(Level.INFO, "Ends source detection thread with ID "+getLocalThreadID());
		}
	}
	
}
