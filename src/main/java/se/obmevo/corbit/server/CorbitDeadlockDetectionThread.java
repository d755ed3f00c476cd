/*
 * Background thread that waits 30 seconds and then calls CorbitUtil.checkDeadlocks every 5
 * seconds, writing to System.err. It also logs a running notice about every 15 minutes, and it
 * loops until it is interrupted or a throwable ends it.
 */
package se.obmevo.corbit.server;

import java.util.logging.Level;

import se.obmevo.corbit.common.util.CorbitUtil;
import se.obmevo.core.LUtil;

/** 
 * Simple class to detect any deadlocks in the server logic.
 */
public class CorbitDeadlockDetectionThread extends Thread {
  /* (non-Javadoc) @see java.lang.Thread#run() */
  public void run() {
    long lLogTimeout = 1000 * 60 * 15;
    long lSleep      = 1000 * 20;
    long lSleepT     = 0;
    long lSleepLogT  = 0;
    
    try {
      Thread.sleep(1000 * 30);
      
      while(true) {
        lSleepT = lSleep;
        
        while(lSleepT > 0) {
          Thread.sleep(1000 * 5);
          lSleepT -= (1000 * 5);
          
          CorbitUtil.checkDeadlocks(System.err);
        }
        
        // lSleepLogT starts at 0, so it goes negative after the first 20-second pass and logs at
        // once. It is then reset to 900000 ms, which gives one log every 45 passes.
        lSleepLogT -= lSleep;
        
        if(lSleepLogT <= 0) {
          lSleepLogT = lLogTimeout;
          
          LUtil.log(Level.INFO, "Corbit server is running");
        }
      }
      
    } catch(InterruptedException e) {
      System.err.println("Deadlock detection thread interrupted");
      
    } catch(Throwable e) {
      System.err.println("Deadlock detection thread had errors");
      e.printStackTrace();
    }
  }
  
  
  public CorbitDeadlockDetectionThread() {
    super(LUtil.getMainThreadGroup(), "Corbit Deadlock Detection");
  }
}
