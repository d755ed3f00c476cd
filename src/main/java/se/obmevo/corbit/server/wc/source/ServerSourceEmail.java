/*
 * Polls a mail folder as a workflow source. It opens a JavaMail session and store for the
 * configured protocol, host, port and folder, then scans the folder under a host lock, registering
 * each message as a detected item that carries a loaded CorbitEmailData. Later it hands items to
 * the workflow for handling. The transient session, store, folder and debug stream are shared by
 * openConnection, doScan and reportHandleEnd, and openConnection must run before the folder is
 * read. Deactivation closes the store, and after handling, reportHandleEnd reconnects when needed
 * to restore the seen flag before releasing the email data.
 */
package se.obmevo.corbit.server.wc.source;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;

import javax.mail.Authenticator;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;

import se.obmevo.IItemWrapper;
import se.obmevo.LPrintStream;
import se.obmevo.corbit.common.LiveWorkflowModel;
import se.obmevo.corbit.common.SourceDetectedItem;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.wcomponent.source.SourceEmailModel;
import se.obmevo.corbit.migrate.MigrationV6Util;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerLiveWorkflowModel;
import se.obmevo.corbit.server.ServerSource;
import se.obmevo.corbit.server.email.CorbitEmailData;
import se.obmevo.core.LUtil;
import se.obmevo.core.ProgressListener;
import se.obmevo.core.email.EmailLocker;
import se.obmevo.core.email.LEmailData;
import se.obmevo.core.email.LEmailUtil;
import se.obmevo.util.LogUtil;

/**
 * Serializable model of an email source; every live connection object below is transient, so a
 * deserialized instance starts without one and reconnects through openConnection.
 */
public class ServerSourceEmail extends SourceEmailModel implements ServerSource, EmailLocker {
    //---------------------------- Members ---------------------------------------- //
    private static final long serialVersionUID = 1;
    /**
     * Set on each new connection; kept only so the session's debug output can be configured.
     */
    private transient Session msession;
    /**
     * Reused while isConnected() is true; closeConnection closes it without clearing it, so the
     * next openConnection sees it disconnected and builds a new session.
     */
    private transient Store mstore;
    /**
     * Assigned only when a store is available, so it can still point to a folder from an earlier
     * connection.
     */
    private transient Folder mfolder;
    /**
     * Created lazily by getDebugStream, then closed and cleared in closeConnection.
     */
    private transient LPrintStream mstreamDebug;
    
    //---------------------------- Methods ---------------------------------------- //
    @Override protected void checkModelPropertiesImpl() {
       super.checkModelPropertiesImpl();

       // Migrates the old scan schedule
       String strOld = null;
       // An empty result means there is no legacy property, so the migration is skipped.
       strOld = getModelProperty("scanSchedule", "");
       if (strOld.length() > 0) {
          // The legacy activation flag counts as true only when its stored text is exactly "true".
          setSchedule(MigrationV6Util.formatV6Schedule(strOld, "true".equals(getModelProperty(".scanAtActivation","")), 0));
          // Removing the legacy keys makes this migration run only once per model.
          removeModelProperty("scanSchedule");
          removeModelProperty(".scanAtActivation");
          removeModelProperty(".safetyMargin");
       }
    }
    
    private void closeConnection() {
       log(Level.INFO, "Closing email connection");
       // Close failures are swallowed so that the debug stream below is still closed; a null store
       // ends up here too.
       try {mstore.close();} catch (Exception e) {}
       try {if (mstreamDebug != null) mstreamDebug.close();} catch (Exception e) {}
       mstreamDebug = null;
    }//closeConnection

    //++-------------------------------------------------------------
    // Interface: Implements EmailLocker
    
    @Override public String createChecksum(Object object, boolean fInitial) {
       // Returns the same constant for every object and phase, so checksums never tell messages
       // apart.
       return "noChecksumNeeded";
    }
  
    //-- end: Interface: Implements EmailLocker
    //--------------------------------------------------------------
    

    //++-------------------------------------------------------------
    // Interface: Implements ServerSource
    
    @Override public void doScan(ServerLiveWorkflowModel workflow) {
       CorbitEmailData emailTmp = null;
       String strMessageID = null;
       LEmailUtil.HostLocker locker = null;
       Message msgTmp = null;
       int iMessageCount = 0;
       SourceDetectedItem item = null;
       
       // Sets the scan is initializing
       CorbitServer.getSourceUtil().setSourceInitialized(getVIID(), true);

       // Open connection
       try {
          // Failure is only logged; the mfolder check below decides whether the scan continues.
          openConnection("scan");
       } catch (Exception e) {
          log (Level.SEVERE, "Could not open connection to email server", e);
       }
       
       //-- List emails to process
       // Lock the source folder while counting the emails
       if (mfolder == null) {
          log(Level.SEVERE, "Error: No connection to email server");
          // Reports the failed connection with the server address, and the scan lists nothing.
          fireRuntimeError(WorkflowRuntimeError.CONNECTION_FAILED, getServerAddress());
       }
       else {
          try {
             // The read-only lock is held only while counting and is released right away.
             locker = LEmailUtil.lockFolder(this, Folder.READ_ONLY, "Scan get number of emails", mfolder);
             iMessageCount = mfolder.getMessageCount();
             locker.unlock(true);
             log(Level.FINE, "Total number of emails in folder: ", iMessageCount);
          } catch (Exception e) {
             log(Level.SEVERE, "Could not get the number of emails in the folder", e);
             if (locker != null) {
                try {locker.unlock(true);}
                catch (Exception e2) {
                   log(Level.SEVERE, "Could not close the folder lock", e2);
                }
             }
             // Clearing locker skips the listing below, because a non-null locker is what signals
             // a successful count.
             locker = null;
             fireRuntimeError(WorkflowRuntimeError.CONNECTION_FAILED, getServerAddress());
          }
       }
          
       //-- Get detected emails
       if (locker != null) {
          // Cleanups no longer existing source detected items
          CorbitServer.getSourceUtil().cleanupSourceDetectedItems(getVIID(), workflow);
          
          // Lists all emails in the folder
          final int iStart = 0;
          try {
             // JavaMail numbers messages from 1, so index i fetches message i+1; with a count of 3
             // that is messages 1, 2 and 3. The loop also stops as soon as the source is no longer
             // active.
             for (int i = iStart, iM=iMessageCount; i < iM && CorbitServer.getSourceUtil().isActive(this) ; i++) {
                // Short pause between the messages
                try {Thread.sleep(3);} catch (InterruptedException e) {break;}
                try {
                   // Gets the message and its id
                   locker = LEmailUtil.lockFolder(this, Folder.READ_ONLY, "Scan message " + (i+1) + "/" + iM, mfolder);
                   msgTmp = mfolder.getMessage(i + 1);
                   strMessageID = LEmailData.getEmailID(msgTmp);
                   // The message ID serves as both UID and name; startHandle later asks its
                   // question using this name.
                   item = new SourceDetectedItem(strMessageID, null, strMessageID
                                            , mfolder.getFullName(), "", -1, 0);
       
                   // Loads the email content
                   StringBuffer strLog = new StringBuffer();
                   emailTmp = new CorbitEmailData();
                   emailTmp.setMessage(msgTmp, true, strLog);
                   strLog = null;
                   
                   // Set the object on detected item only with message
                   item.setObject(emailTmp);

                   // Adds the source detected item
                   CorbitServer.getSourceUtil().addSourceDetectedItem(getVIID(), item);
                }
                catch (Exception e) {
                   // A failing message is logged and skipped, and the loop goes on with the next
                   // one.
                   log(Level.SEVERE, "Error while scanning message ", (i+1), "/", iM, e);
                }
                finally {
                   // The finally block releases the per-message lock whether loading succeeded or
                   // failed.
                   if (locker != null) {
                      try {locker.unlock(true);}
                      catch (MessagingException e) {
                         log(Level.SEVERE, "Could not close the folder lock", e);
                      }
                   }
                }
             }//each mail
          }
          catch (Exception e) {
             log(Level.SEVERE, "Error while scanning", e);
          }
       }
       emailTmp = null;
       strMessageID = null;
       locker = null;
    }//doScan

    public File downloadEmailAttachmentLocally(LEmailData data
                                       , String strAttachmentID
                                       , ProgressListener listenerDownload) throws IOException, InterruptedException {
       // Builds a File from the attachment ID alone, relative to the working directory; no
       // download happens here.
       return new File(strAttachmentID);
    }//downloadEmailAttachmentLocally
    
    private LPrintStream getDebugStream() {
       // Created on first use and reused until closeConnection clears it.
       if (mstreamDebug == null) {
          mstreamDebug = new LPrintStream();
       }
       return mstreamDebug;
    }//getDebugStream

    public String getEmailLockerID() {
      // The lock identity is the source instance ID.
      return getVIID();
    }//getEmailLockerID
    
    @Override public boolean hasItem(IItemWrapper item) {
       boolean fFound = false;
       if (item instanceof LEmailData) {
          // Iterates while holding the detected-item collection's monitor; only LEmailData
          // arguments can match, and matching relies on the stored object's equals.
          synchronized (detectedItems()) {
             for (SourceDetectedItem itemCurrent : detectedItems()) {
                if (itemCurrent.getObject().equals(item)) {
                   fFound = true;
                   break;
                }
             }
          }
       }
       return fFound;
    }//hasItem
    
    
    private void openConnection (String strLogID) throws MessagingException, InterruptedException {
      Properties props = new Properties();
      LEmailData emailTmp = null;
      LEmailUtil.HostLocker locker = null;
      boolean fUpdatePresentObjects = false;
      // Protocol-specific keys take the form mail.<protocol>.<setting>, with the protocol taken
      // from getProtocol().getValue().
      String strPropPrefix = "mail." + getProtocol().getValue();
      
      // Open the session
      if (mstore != null && mstore.isConnected()) {
         log(Level.FINER, "Existing store is connected, will reuse this store");
      }
      else {
         log(Level.FINER, "No current store is connected, creating new session");
         try {
            // SSL or not
            if (getProtocol().isSSL()) {
               props.setProperty(strPropPrefix + ".ssl.enable", "true");
            }
            else {
               props.remove(strPropPrefix + ".socketFactory.class");
            }
            
            // Set the TLS
            if (isTLS()) {
               // TLS is set under the generic key and under the protocol-specific key.
               props.setProperty("mail.starttls.enable", "true");
               props.setProperty(strPropPrefix + ".starttls.enable", "true");
            }
            else {
               props.remove("mail.starttls.enable");
               props.remove(strPropPrefix + ".starttls.enable");
            }
            
            // Set the user name
            if (getAccountLogin() == null || getAccountLogin().length() == 0) {
               props.remove(strPropPrefix + ".user");
            }
            else {
               // The user key is added only for a non-empty login.
               props.put(strPropPrefix + ".user", getAccountLogin());
            }
            
            // Set server and port
            props.put(strPropPrefix + ".host", getServerAddress());
            props.put(strPropPrefix + ".port", getServerPort() + "");
            // The port is turned into text by string concatenation and is set for the socket
            // factory too.
            props.put(strPropPrefix + ".socketFactory.port", getServerPort() + "");
            
            // Set timeout properties for retrieving emails
            props.put(strPropPrefix + ".connectiontimeout", "30000");
            props.put(strPropPrefix + ".fetchsize", "819200"); //Here we try 800k/batch 
      
            // Now get the session
            msession = Session.getInstance(props, new MyAuthenticator(getAccountLogin(), getAccountPassword()));
            try {
              // Session debugging is on only at the finest log levels; an exception here leaves
              // the session without debug output.
              if (LUtil.isLogging(Level.ALL) || LUtil.isLogging(Level.FINEST)) {
                 msession.setDebug(true);
                 setDebugStreamLog("connect");
                 msession.setDebugOut(getDebugStream());
              }
              else {
                 msession.setDebug(false);
              }
            }
            catch (Exception e) {/*Don't set debug */}
            
            // Connect
            log (Level.FINER, new StringBuilder("Gets the session store for '").append(getProtocol().getValue()).append("'").toString());
            mstore = msession.getStore(getProtocol().getValue());
            log (Level.FINER, new StringBuilder("Connecting store to '").append(getServerAddress()).append(":").append(getServerPort()).append("'").toString());
            // Credentials are also passed directly to connect, alongside the authenticator.
            mstore.connect(getServerAddress(), getServerPort(), getAccountLogin(), getAccountPassword());
            
            // A new connection has been established, update present objects
            fUpdatePresentObjects = true;
         }
         catch (Exception e) {
            // A null store skips the folder step; the connection error is logged, not thrown.
            mstore = null;
            log(Level.SEVERE, "ERROR when connecting to email server", e);
         }
      }

      if (mstore != null) {
         setDebugStreamLog(strLogID);

         // Connection succeeded, get the folder
         try {
            // An empty folder setting falls back to INBOX.
            mfolder = mstore.getFolder(getServerFolder().length() == 0 ? "INBOX" : getServerFolder());
            log (Level.FINE, "Opening email folder " + (getServerFolder().length() == 0 ? "INBOX" : getServerFolder()));
         }
         catch (Exception e) {
            log (Level.SEVERE, "Can not open email folder '" + getServerFolder(), e);
            // A folder lookup failure is reported as a missing source, named by the configured
            // folder.
            fireRuntimeError(WorkflowRuntimeError.SOURCE_NOT_FOUND, getServerFolder());
         }
      }//store != null
      
      //-- Present objects need to be updated
      if (fUpdatePresentObjects) {
         // Lock the source folder while updates present objects
         try {
            log (Level.FINE, "Locks folder before updating present objects");
            // Loads every message once under a single read-only lock; each load result is only
            // logged and then dropped. Exceptions from this pass reach the caller after the
            // finally block unlocks.
            locker = LEmailUtil.lockFolder(this, Folder.READ_ONLY, "Updates present objects", mfolder);
            final int iM = mfolder.getMessageCount();
                    
            // Now scan all messages in the folder
            for (int i=0; i<iM; i++) {
               emailTmp = new LEmailData();
               StringBuffer strLog = new StringBuffer();
               emailTmp.setMessage(mfolder.getMessage(i + 1), false, strLog);
               log(Level.FINE, LogUtil.wrapCollapsible("Loads email content", strLog.toString()));
               strLog = null;
            }//each mail
         } finally {
            if (locker != null) {
               try {
                  log (Level.FINE, "Unlocking folder before updating present objects");
                  locker.unlock(true);
               }
               catch (MessagingException e) {
                  log(Level.SEVERE, "Could not close the folder lock", e);
               }
            }
         }
      }//present objects update

      props = null;
      emailTmp = null;
      locker = null;
    }//openConnection
    
    @Override public boolean prepareSourceBeforeScan() {
       // No preparation is needed, so the scan may always proceed.
       return true;
    }//prepareSourceBeforeScan
    
    @Override public void reportHandleEnd(LiveWorkflowModel workflow, String strDetectedItemUID) {
       // An unknown UID gives no item, which skips both the flag reset and the cleanup, but the
       // super call still runs.
       SourceDetectedItem item =  getDetectedItem(strDetectedItemUID);
       LEmailData emailTmp = item != null ? (LEmailData)item.getObject() : null;
       // The seen flag is touched only when the source is set to keep read flags.
       boolean fResetReadFlag = isKeepingReadFlag();
       
       //-- Signals to keep flag
       if (emailTmp != null && fResetReadFlag) {
          log(Level.FINER, "Email read flag for ", emailTmp.getShortInfo(), " was ", emailTmp.getOriginalFlagSeen(), (emailTmp.getOriginalFlagSeen() ? " no need to reset since it was read" : "resetting to unseen..."));
          try {
             // Ensure connection
             openConnection("resetFlag-" + emailTmp.getObjectID());

             //-- Now reset the read email if needed
             LEmailUtil.resetSeenFlag(this, emailTmp.getFolder(), emailTmp.getObjectID(), emailTmp.getOriginalFlagSeen(), "Email handled: " + emailTmp.getShortInfo());
          }
          catch (Exception e) {
             log(Level.SEVERE, "Error while resetting the email read flag", e);
          }
       }//flag check
       
       //-- Cleanup item
       if (emailTmp != null) {
          // Releases the handled email's data before the super call.
          emailTmp.close(null);
       }
       item = null;
       emailTmp = null;
       
       //-- Call super
       super.reportHandleEnd(workflow, strDetectedItemUID);
    }//reportHandleEnd
    
    @Override public void setActive(boolean fActive) {
       // Only deactivation acts; activation does nothing here, since doScan opens the connection
       // itself.
       if (!fActive) {
          //-- Close connection
          closeConnection();
       }
    }//setActive
    
    
    private void setDebugStreamLog (String strLogID) {
    }//setDebugStreamLog

    //-- end: Interface: Implements ServerSource
    //--------------------------------------------------------------

    
    //++-------------------------------------------------------------
    // Interface: Implements SourceQuestionHandler
    
    public boolean sourceItemExists(IItemWrapper sourceItem) {
       // Same answer as hasItem, so only LEmailData wrappers stored as detected items count as
       // existing.
       return hasItem(sourceItem);
    }//sourceItemExists

    @Override public void startHandle(SourceDetectedItem item) {
       // The question is asked by item name, which doScan set to the message ID.
       boolean fHandle = fireEmailHandleQuestion(item.getName());
       log(Level.FINER, "Checks if email should be handled: " + fHandle);
       
       //-- Handles email
       if (fHandle) {
          // The stored object is cast to CorbitEmailData, the type doScan attaches.
          fireHandleEmail((CorbitEmailData) item.getObject(), item);
       }
    }//startHandle
    
    @Override public IItemWrapper updateItemForHandling(String strDetectedUID, IItemWrapper item) {
       IItemWrapper itemFound = null;

       // Updates item for handling
       synchronized (detectedItems()) {
          for (SourceDetectedItem itemCurrent : detectedItems()) {
             // A null UID never matches, so the result is null; the passed item is ignored and the
             // stored object is returned instead.
             if (strDetectedUID != null && strDetectedUID.equals(itemCurrent.getUID())) {
                itemFound = (CorbitEmailData) itemCurrent.getObject();
                break;
             }
          }//each item
       }
       
       return itemFound;
    }//updateItemForHandling
    
    //-- end: Interface: Implements SourceQuestionHandler
    //--------------------------------------------------------------    
    
    
    //---------------------------- Inner Classes ---------------------------------- //
    public static class MyAuthenticator extends Authenticator {
       private String mstrUser;
       private String mstrPW;

       public MyAuthenticator (String strUser, String strPW) {
          mstrUser = strUser;
          mstrPW = strPW;
       }//MyAuthenticator

       /**
        * Builds a new PasswordAuthentication from the stored login and password on each request.
        */
       @Override public PasswordAuthentication getPasswordAuthentication() {
          return new PasswordAuthentication(mstrUser, mstrPW);
       }//getPasswordAuthentication
    }//MyAuthenticator
}//ServerSourceEmail
