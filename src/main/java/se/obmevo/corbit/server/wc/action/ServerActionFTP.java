/*
 * Uploads a workflow item's source file, or a whole folder tree, to a remote server over FTP, SFTP
 * or FTPS. executeAction resolves the source file, runs the shared pre-handling, calls doHandle
 * and runs post-handling whether or not the upload succeeded, turning an FtpException or a false
 * result into a WorkflowRuntimeException. doHandle builds the connection from the model settings,
 * collects entries with collectFiles, and computes a server path and name for each entry. When
 * overwriting is off it drops entries already on the server, then creates folders and writes files
 * in list order. The comma-separated list of uploaded local paths is stored in the handler's
 * bucket under a key built from the action name.
 */
package se.obmevo.corbit.server.wc.action;

import com.jscape.inet.ftp.FtpException;
import com.jscape.inet.ftp.FtpProgressEvent;
import com.jscape.inet.ftp.FtpUploadEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.mail.MessagingException;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.DestinationModel;
import se.obmevo.IItemWrapper;
import se.obmevo.bucket.BucketString;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.wcomponent.action.ActionFTPModel;
import se.obmevo.corbit.server.ServerAction;
import se.obmevo.corbit.server.util.ServerActionUtil;
import se.obmevo.core.ftp.AFTPConnection;
import se.obmevo.core.ftp.FTPConnectionType;
import se.obmevo.core.ftp.LFtpFile;
import se.obmevo.core.ftp.UploadListener;
import se.obmevo.core.ftp.jscape.FTPConnection;
import se.obmevo.core.ftp.jscape.FTPSConnection;
import se.obmevo.core.ftp.jsch.SFTPConnection;
import se.obmevo.util.FileUtil;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;

public class ServerActionFTP extends ActionFTPModel implements ServerAction
{
   private static final long serialVersionUID = 1L;

   /**
    * Adds the given file to the given list of FTFile objects unless it is hidden.
    * @param file
    * @param strRootPath
    * @param vFile
    */
   private void collectFiles(File file, String strRootPath, List<FTFile> vFile)
   {
      FTFile         fileTmp   = null;

      // Hidden entries are skipped together with everything below them, because the recursion into
      // a folder only happens after this check.
      if (FileUtil.isHidden(file)) return;

      fileTmp = new FTFile(file.getPath());
      // The entry gets the given path from root; the contents of a folder get that path extended
      // by the folder name.
      fileTmp.setPathFromRoot(strRootPath);
      // The entry is added before its children, so the list is in pre-order and a folder always
      // comes before its contents; doHandle sends in list order, so a folder is created before
      // anything is written into it.
      vFile.add(fileTmp);

      fileTmp = null;

      if (file.isDirectory())
      {
         // Example: root path "a" and folder "b" give "a/b" as the children's path; a null or
         // empty root gives just "b", so no leading slash is introduced.
         String strChildRoot = (strRootPath == null || strRootPath.isEmpty() ? "" : strRootPath + "/") + file.getName();
         File[] rgfileChild = file.listFiles();

         // listFiles returns null when the folder cannot be listed; such a folder is then kept as
         // an entry without contents.
         if (rgfileChild != null)
         {
            for (File fileChild : rgfileChild)
            {
               collectFiles(fileChild, strChildRoot, vFile);
            }
         }
      }
   }

   /**
    * Uploads the source file or the files of the source folder to the FTP destination.
    *
    * @param handler
    * @param fileSource
    * @param item
    * @return
    * @throws IOException
    * @throws ParseException
    * @throws XPathExpressionException
    * @throws IllegalArgumentException
    */
   private boolean doHandle(HandlingModel handler, FTFile fileSource, IItemWrapper item) throws IOException, ParseException, XPathExpressionException, IllegalArgumentException, FtpException
   {
      boolean              fSuccess    = false;
      String[]             rgstrTmp    = null;
      AFTPConnection       connection  = null;
      // The routing folder, file name template, overwrite flag and keep-folder-structure flag used
      // below all come from these parsed model properties.
      DestinationModel          dest                 = DestinationModel.parseDestination(getModelProperties(),null);

      List<FTFile> lstFileToSend = new ArrayList<FTFile>();
      List<String> lstPathToSend = new ArrayList<String>();
      List<String> lstNameToSend = new ArrayList<String>();
      List<FTFile> lstFile = new ArrayList<FTFile>();
      List<Boolean> lstSentSuccess = null;
      String strFileOk = null;
      String strFileError = null;
      // The same listener is registered on the connection and is told the current file and attempt
      // number before each entry is sent.
      MyUploadListener listenerUpload = new MyUploadListener(handler);
      String strPathTmp = null;
      String strNameTmp = null;
      List<LFtpFile> lstfileTmp = null;
      List<Integer> lstSendAttempt = new ArrayList<Integer>();
      File fileDebugLog = null;
      PrintStream streamDebug = null;

      try
      {
         // A connection trace is only captured at FINER logging; the temporary file is read into
         // the log and deleted in the finally block at the end.
         if (handler.isLogging(Level.FINER))
         {
				streamDebug = new PrintStream(new FileOutputStream(fileDebugLog=FileUtil.createTempFile("Corbit-FTP","txt")),true);
         }
		} catch (UnsupportedEncodingException | FileNotFoundException e)
		{
			// Failing to create the trace file is only logged, and the upload continues without a
			// trace.
			log(Level.WARNING,"Could not create FTP debug stream", e);
		}

		log(Level.FINE,"FTP upload");

      try
      {
         // Each connection type gets its own PrintStream wrapping the debug stream, or null when
         // no trace is captured.
         switch (getFTPConnectionType())
         {
         case FTP:
            connection = new FTPConnection(null, streamDebug == null ? null : new PrintStream(streamDebug));
            ((FTPConnection) connection).setPassive(isFTPPassive());

            break;
         case SFTP:
            connection = new SFTPConnection(null, streamDebug == null ? null : new PrintStream(streamDebug));

            // A private key path is only passed to the SFTP connection when a non-empty one is
            // configured.
            if (getSFTPAuthPublicKeyPrivateKeyPath() != null && !getSFTPAuthPublicKeyPrivateKeyPath().isEmpty())
            {
               ((SFTPConnection) connection).setPrivateKeyPath(getSFTPAuthPublicKeyPrivateKeyPath());
            }

            break;
         case FTPS:
            connection = new FTPSConnection(null, streamDebug == null ? null : new PrintStream(streamDebug));
            ((FTPSConnection) connection).setPassive(isFTPPassive());
            ((FTPSConnection) connection).setConnectionStrategy(getFTPSConnectionStrategy());

            break;
         }

         // These settings are applied the same way whatever connection type was chosen above.
         connection.setTransferType(getFTPTransferType());
         connection.setHost(getFTPServerAddress());
         connection.setUser(getFTPUser());
         connection.setPassword(getFTPPassword());
         connection.setPort(getFTPServerPort());
         connection.setEncoding(getFTPEncoding());
         connection.addUploadListener(listenerUpload);

         //Collect the files to send.
         if (fileSource.isDirectory())
         {
            // The direct children are collected, each as one entry. Subfolders are walked in
            // collectFiles and are created before their contents.
            if (isIgnoringSurroundingSourceFolder())
            {
               //Should send source folder files only.
               rgstrTmp = fileSource.listFileNames();

               // Each child is collected with the source's own path from root, so the source
               // folder's name does not appear in the children's paths and they land directly in
               // the destination folder.
               for (int i = 0; i < rgstrTmp.length; i++)
               {
                  collectFiles(new File(fileSource.getFile(), rgstrTmp[i]), fileSource.getPathFromRoot(), lstFile);
               }
            }
            else
            {
               // The whole folder becomes one entry, and its children get the source folder's name
               // appended to their path from root.
               collectFiles(fileSource.getFile(), fileSource.getPathFromRoot(), lstFile);
            }
         }
         else
         {
            collectFiles(fileSource.getFile(), fileSource.getPathFromRoot(), lstFile);
         }

         //Connect to FTP.
         if (!connection.isConnected())
         {
            // Connecting happens after collection, so an empty or unreadable source still leads to
            // a connect and disconnect.
            connection.connect();
         }

         log(Level.FINE,"Connecting to FTP to transfer " + lstFile.size() + " files.");

         int iM = lstFile.size();

         // All destinations are worked out in this first loop before anything is uploaded.
         for (int i=0; i < iM; i++)
         {
            //Destination path is rendered for each file.
            strPathTmp = ServerActionUtil.renderMacro(dest.getRoutingFolder(), handler, lstFile.get(i));

            log(Level.FINER,"File " + ((i + 1)) + "/" + iM + ": file extra path: " + lstFile.get(i).getPathFromRoot());

            //If the path should include directories from the original source folder
            //structure, create destination remote path with source relative path included.
            //Without it, only the part below the source's own path is kept, so the contents of a
            //folder still land in that folder.
            String strExtraPath = lstFile.get(i).getPathFromRoot();
            // With folder structure off, the leading part as long as the source's own path is cut
            // away. Example: source path "in" and entry path "in/sub" leave "/sub". Math.min keeps
            // a shorter path from causing an index error.
            if (!dest.getKeepFolderStructure())
            {
               strExtraPath = strExtraPath.substring(Math.min(strExtraPath.length(), fileSource.getPathFromRoot().length()));
            }
            if (strExtraPath.length() > 0)
            {
               // Example: routing folder "/out" and extra path "sub" give "/out/sub"; an extra
               // path that already starts with "/" is appended as is.
               strPathTmp += (strExtraPath.startsWith("/") ? "" : "/") + strExtraPath;
            }//if

            //Strip away last /
            while (strPathTmp.endsWith("/")) strPathTmp = strPathTmp.substring(0, strPathTmp.length() - 1);

            log(Level.FINER,"Path on server before Windows transformation: " + strPathTmp);

            // Example: "out\x\y" becomes "out/x/y" after two passes, one for each backslash.
            int iIndexTmp = strPathTmp.indexOf("\\");
            //Translate Windows path separators to /.
            while (iIndexTmp != -1)
            {
               strPathTmp = strPathTmp.substring(0, iIndexTmp) + "/" + strPathTmp.substring(iIndexTmp + 1);
               iIndexTmp = strPathTmp.indexOf("\\");
            }//while

            log(Level.FINER,"Final path on server: " + strPathTmp);

            //Name file by template or source file name
            strNameTmp = dest.getFileName().length() < 1 ? lstFile.get(i).getName() : ServerActionUtil.renderMacro(dest.getFileName(), handler, lstFile.get(i)).toString();

            //Check for overwrite
            boolean fSendTmp = true;

            // With overwrite off, the remote folder is listed and each name is compared to the
            // destination name with exact, case-sensitive equality.
            if (!dest.getOverwrite())
            {
               try
               {
                  // Any failure while listing, for example a folder that does not exist yet, is
                  // swallowed and leaves the entry marked for sending.
                  lstfileTmp = connection.list(strPathTmp);

                  // A null listing counts as an empty folder.
                  int iFM = lstfileTmp == null ? 0 : lstfileTmp.size();
                  int iF = 0;
                  String strName = null;

                  for (iF = 0; iF < iFM; iF++)
                  {
                     strName = lstfileTmp.get(iF).getFileName();

                     if (strName.equals(strNameTmp))
                     {
                        log(Level.FINE,"Skipping file '" + strPathTmp + "/" + strNameTmp + "' due to duplicate file on server");
                        fSendTmp = false;
                        break;
                     }

                     strName = null;
                  }
               }
               catch (Exception e)
               {
                  // Just ignore it
               }
            }//if not overwrite

            // The four send lists grow together, so the same index always refers to the same
            // entry, its server path, its name and its attempt count.
            if (fSendTmp)
            {
               lstFileToSend.add(lstFile.get(i));
               lstPathToSend.add(strPathTmp);
               lstNameToSend.add(strNameTmp);
               lstSendAttempt.add(0);
            }
         }

         strFileOk              = "";
         strFileError           = "";

         log(Level.FINER,"Sending files (#" + lstFileToSend.size() + ")");

         int iM1 = lstFileToSend.size();

         for (int i=0; i < iM1; i++)
         {
            // The attempt count goes from 0 to 1 before the first send and is handed to the
            // listener with the file.
            lstSendAttempt.set(i,lstSendAttempt.get(i)+1);
            listenerUpload.setFile(lstFileToSend.get(i).getFile(), lstSendAttempt.get(i));
            lstSentSuccess = null;

            log(Level.FINER,"Sending file " + (i + 1) + " of " + iM1
                  + "<br />Local file: "
                  + lstFileToSend.get(i).getPath() + " [" + lstFileToSend.get(i).getLength() + " bytes]"
                  + "<br />Server path: " + lstPathToSend.get(i) + "<br />Server name: " + lstNameToSend.get(i));

            lstSentSuccess = new ArrayList<Boolean>();
            InputStream streamIn = null;

            // An exception from createFolder or writeFile leaves the loop after the stream is
            // closed: later entries are not sent, the bucket values are not set, and the outer
            // finally still disconnects.
            try
            {
               // For a directory entry the folder itself is created, named by the destination
               // name. Its contents are sent as entries of their own.
               if (lstFileToSend.get(i).isDirectory())
               {
                  // A folder entry is created as the server path plus the destination name, which
                  // is the folder's own name unless a file name template is set.
                  connection.createFolder(lstPathToSend.get(i) + "/" + lstNameToSend.get(i));
               }
               else
               {
                  streamIn = new FileInputStream(lstFileToSend.get(i).getFile());
                  // The file is streamed from disk, with the configured part upload size passed on
                  // to the connection.
                  connection.writeFile(streamIn, lstPathToSend.get(i) + "/" + lstNameToSend.get(i), getPartUploadSize());
               }

               lstSentSuccess.add(true);
            }
            finally
            {
               // A failure to close the local stream is ignored and does not undo the upload that
               // already happened.
               try
               {
                  if (streamIn != null)
                  {
                     streamIn.close();
                     streamIn = null;
                  }
               }
               catch (Exception e)
               {
                  // Just ignore it
               }
            }

            log(Level.INFO,"Uploaded " + lstFileToSend.get(i).getPath());

            // Example: after uploading "a.txt" and then "b.txt" the list reads "a.txt,b.txt",
            // using full local paths.
            strFileOk +=(strFileOk.length() > 0 ? "," : "") + lstFileToSend.get(i).getPath();
         }

         //Set statuses
         log(Level.FINER,"Done sending files");

         connection.removeUploadListener(listenerUpload);

         // Example: for an action named "Up" the keys are "FTPSendOkList-Up" and
         // "FTPSendErrorList-Up".
         handler.setStrongBucketValue("FTPSendOkList-" + getName(), new BucketString(strFileOk));
         handler.setStrongBucketValue("FTPSendErrorList-" + getName(), new BucketString(strFileError));

         // Reached only when every entry was handled without an exception, so doHandle returns
         // true whenever it returns normally.
         fSuccess = true;
      }
      finally
      {
         //Disconnect if a connection was created.
         try
         {
            // The connection is null if an exception happened before any connection object was
            // built.
            if(connection != null)
            {               
               connection.disconnect();
            }
         }
         catch (Exception eE)
         {
            //Ignore it.
         }

         // The debug stream is closed before the temporary file is read, so all buffered trace
         // output is in the file by then.
         if (streamDebug != null)
         {
            streamDebug.close();
         }

         if (fileDebugLog != null)
         {
            // The trace is HTML-escaped and logged inside a collapsible block, and then the
            // temporary file is deleted.
            log(Level.FINE,LogUtil.wrapCollapsible("FTP transfer", StringUtil.htmlEscape(FileUtil.readFile(fileDebugLog))));
            FileUtil.delete(fileDebugLog);
         }
      }

      return fSuccess;
   }

   @Override
   public boolean executeAction(HandlingModel handler, ItemQueue iq) throws WorkflowRuntimeException, IOException, InterruptedException, ParseException, MessagingException, XPathExpressionException, IllegalArgumentException
   {
      // The source file is resolved outside the try block, so a failure here skips post-handling.
      FTFile fileSource = getSourceFile(this, handler,iq.getItem());

      try
      {
         ServerActionUtil.preHandling(this, handler, iq, fileSource);

         if (!doHandle(handler, fileSource, iq.getItem()))
         {
            throw new WorkflowRuntimeException(se.obmevo.corbit.common.WorkflowRuntimeError.UNKNOWN_ERROR, "");
         }
      }
		catch (FtpException e)
		{
			// Connection errors are wrapped as an unknown workflow error, keeping the FtpException
			// as its cause.
			throw new WorkflowRuntimeException(se.obmevo.corbit.common.WorkflowRuntimeError.UNKNOWN_ERROR, e);
      }
      finally
      {
         // Post-handling runs after both successful and failed uploads.
         ServerActionUtil.postHandling(this, handler, iq,  fileSource);
      }

      return true;
   }
   
   protected boolean shouldCalculateDestinationFile()
   {
      return false;
   }

   /**
    * Keeps a reference to the file currently being uploaded and its attempt number.
    */
   private class MyUploadListener implements UploadListener
   {
      private HandlingModel   mhandler;
      private int                   miAttempt;
      private File                  mfile;

      public MyUploadListener(HandlingModel handler)
      {
         mhandler = handler;
      }

      /**
       * doHandle calls this before each entry, so the fields always describe the entry currently
       * being sent.
       */
      public void setFile(File file, int iAttempt)
      {
         mfile = file;
         miAttempt = iAttempt;
      }

      public void uploadProgress(FtpProgressEvent evt)
      {
      }

     	public void uploaded(FtpUploadEvent evt)
         {
         //Nothing to do here for this success case
         }


   }//class

}//class
