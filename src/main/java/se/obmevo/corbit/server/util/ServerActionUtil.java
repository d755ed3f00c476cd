/*
 * Helpers that server workflow actions call around handling an item. Iteration state lives in the
 * handler's strong bucket: a per-action, per-queue index stored as text, and end-iteration values
 * under "EIV-" keys holding EndIterationContainer XML. Result files for unzip and split are named
 * from the destination's file-name macro when set, otherwise from the zip entry name or the source
 * stem plus index. preHandling and postHandling are meant to pair: the first attaches a download
 * listener, also recorded in a static map by download id, that publishes FTP download events to
 * the "topic.live" JMS topic; the second detaches it and drops the per-stream logger.
 */
package se.obmevo.corbit.server.util;

import com.jscape.inet.ftp.FtpDownloadEvent;
import com.jscape.inet.ftp.FtpProgressEvent;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.DestinationModel;
import se.obmevo.IFileItem;
import se.obmevo.IItemWrapper;
import se.obmevo.bucket.BucketElement;
import se.obmevo.bucket.BucketString;
import se.obmevo.bucket.IBucketItem;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.ComponentConnectorPair;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.HandlerEvent;
import se.obmevo.corbit.common.HandlerEventType;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerAction;
import se.obmevo.corbit.server.WorkflowNavigator;
import se.obmevo.core.APropertyModel;
import se.obmevo.core.LUtil;
import se.obmevo.core.ftp.AFTPConnection;
import se.obmevo.core.ftp.DownloadListener;
import se.obmevo.util.CommonUtil;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;

public class ServerActionUtil {

  /**
   * Created lazily on first use and shared by all actions; keys come from getDownloadID.
   */
  private static Map<String, DownloadListener> mmapDownloadListener = null;

  /**
   * Example: VIID "a1" and object id "7" give "a1---7". A null side contributes an empty string,
   * so two nulls give "---".
   */
  private static String getDownloadID(ServerAction serverAction,
      FTFile fileSource) {
    return (serverAction == null ? "" : serverAction.getVIID()) + "---" +
        (fileSource == null ? "" : fileSource.getObjectID());
  }

  private static Map<String, DownloadListener> getDownloadListeners() {
    if (mmapDownloadListener == null)
      mmapDownloadListener = new HashMap<String, DownloadListener>();
    return mmapDownloadListener;
  }

  /**
   * Collects every bucket entry whose key starts with "EIV-" and ends with the queue UID, parsing
   * each value as container XML. The result is keyed by the full bucket key and is empty when
   * nothing matches. The cast assumes matching entries are BucketElement and throws
   * ClassCastException otherwise.
   */
  public static Map<String, EndIterationContainer> getEndIterationMapForQueue(
      HandlingModel handler, String strQueueUID) {
    Map<String, IBucketItem> map = handler.strongBucketReadOnly();
    Map<String, EndIterationContainer> mapResult = new HashMap<>();
    EndIterationContainer cnt = null;

    for (String str : map.keySet())
      if (str.startsWith("EIV-") && str.endsWith(strQueueUID)) {
        cnt = new EndIterationContainer();
        cnt.setXML(((BucketElement) map.get(str)).getValue());
        mapResult.put(str, cnt);
      }

    map = null;
    cnt = null;

    return mapResult;
  }

  /**
   * Example: VIID "v1" and queue "q9" give "iteratorIndex-v1-q9", the key used by
   * getIterationIndex and setIterationIndex.
   */
  public static String getIterationID(String strVIID, String strQueueUID) {
    return "iteratorIndex-" + strVIID + "-" + strQueueUID;
  }

  /**
   * Reads the stored text back as an int. Yields 0 when nothing is stored or the text isn't a
   * valid int.
   */
  public static int getIterationIndex(HandlingModel handler, String strVIID,
      String strQueueUID) {
    int iIndex = 0;
    IBucketItem item = handler.getStrongBucketValue(getIterationID(strVIID,
        strQueueUID));

    if (item != null)
      try {
        iIndex = Integer.parseInt(item.toString());
      } catch (Exception e) {
        // not a number, keep index 0
      }

    item = null;

    return iIndex;
  }

  /**
   * Builds the target path for one zip entry inside the unzip folder. A non-empty destination
   * file-name macro is rendered with the zip file, entry, folder, the handler's FTP file and
   * e-mail, the index and the free index. Otherwise the raw entry name is used after a path check.
   * With overwrite on, an existing file at that path is deleted before returning.
   */
  public static final IFileItem getResultFile(AWorkflowActionModel mod,
      HandlingModel handler, IFileItem fileZipOrigin, ZipEntry zip,
      IFileItem fileUnzipFolder, boolean fEnableDuplicateRenaming,
      int iUseThisFreeIndex, int iIndex) throws ParseException,
      XPathExpressionException, IllegalArgumentException, IOException {
    DestinationModel dest = null;
    IFileItem fileResult = null;
    String strNameChange = null;
    String strName = null;
    boolean fOverwrite = false;

    dest = DestinationModel.parseDestination(mod.getModelProperties(), null);
    fileResult = fileUnzipFolder;
    strNameChange = dest.getFileName();
    fOverwrite = dest.getOverwrite();

    if (strNameChange != null && strNameChange.length() > 0) {
      strName =
          CorbitMacroUtil.renderFilePathMacro(CorbitMacroUtil
              .parseMacroText(strNameChange), handler, null, fileZipOrigin, zip,
              fileResult, handler == null ? null : handler.getFTPFile(),
              handler == null ? null : handler.getEmail(), iIndex,
              iUseThisFreeIndex);
    } else {
      strName = zip.getName();
      // Rejects absolute and parent-relative entry names, so an entry like "../x" or "/x" cannot
      // resolve outside the unzip folder.
      if (strName != null && !isRelativeEntryName(strName))
        throw new IOException("Zip entry is outside the target folder: " +
            strName);
    }

    // When no name results, the unzip folder itself is returned.
    if (strName != null)
      fileResult = fileResult.appendFileName(strName);

    if (fileResult.fileExists() && fOverwrite)
      fileResult.deleteFile();

    dest = null;
    strNameChange = null;
    strName = null;

    return fileResult;
  }

  /**
   * Example: "a/b.txt" passes. "C:x" fails the drive-letter test. "a\..\b" fails because splitting
   * on either slash yields a ".." segment. "a..b" passes, since only whole segments equal to ".."
   * are refused.
   */
  private static boolean isRelativeEntryName(String strName) {
    if (strName.startsWith("/") || strName.startsWith("\\") ||
        (strName.length() > 1 && strName.charAt(1) == ':'))
      return false;
    for (String strPart : strName.split("[/\\\\]"))
      if (strPart.equals(".."))
        return false;
    return true;
  }

  /**
   * Names one split part inside the result folder. Example with no macro: source "report.csv" and
   * index 3 give "report-3.csv", and "data" with no dot gives "data-3". Stem and suffix split at
   * the last dot, so "a.tar.gz" gives stem "a.tar" and suffix ".gz". The macro branch passes index
   * 1 and free index -1 and requires a non-null handler.
   */
  public static final IFileItem getResultFileSplit(AWorkflowActionModel mod,
      HandlingModel handler, IFileItem fileSource, IFileItem fileResultFolder,
      int iIndex, boolean fEnableDuplicateRenaming, int iUseThisFreeIndex)
      throws ParseException, XPathExpressionException,
      IllegalArgumentException, IOException {
    DestinationModel dest = null;
    IFileItem fileResult = null;
    String strNameChange = null;
    String strName = null;
    String strStem = null;
    String strSuffix = null;
    boolean fOverwrite = false;

    dest = DestinationModel.parseDestination(mod.getModelProperties(), null);
    fileResult = fileResultFolder;
    strNameChange = dest.getFileName();
    strStem = fileSource.getFileName();
    strStem =
        strStem.lastIndexOf(".") == -1 ? strStem : strStem.substring(0, strStem
            .lastIndexOf("."));
    strSuffix =
        (fileSource.getFileName().lastIndexOf(".") == -1 ? "" : fileSource
            .getFileName().substring(fileSource.getFileName().lastIndexOf(".")));
    fOverwrite = dest.getOverwrite();

    if (strNameChange != null && strNameChange.length() > 0) {
      strName =
          CorbitMacroUtil.renderFilePathMacro(CorbitMacroUtil
              .parseMacroText(strNameChange), handler, null, fileSource, null,
              fileResult, handler.getFTPFile(), handler.getEmail(), 1, -1);
    } else
      strName = strStem + "-" + iIndex + strSuffix;

    if (strName != null) {
      fileResult = fileResult.appendFileName(strName);

      // Deletion is requested whenever overwrite is set, without the existence check that
      // getResultFile makes.
      if (fOverwrite)
        fileResult.deleteFile();
    }

    dest = null;
    strNameChange = null;
    strName = null;
    strStem = null;
    strSuffix = null;

    return fileResult;
  }

  public void init() {
  }

  /**
   * Inserts, at index 0 of the queue's sub-handlers, a pair made of the action's VIID, the
   * connector, the action name and the end component that WorkflowNavigator finds for that
   * connector in the queue's sub workflow map.
   */
  public static void insertSubHandler(AWorkflowActionModel serverAction,
      HandlingModel handler, ItemQueue queue, String strConnectorID) {
    queue.insertSubHandler(
        0,
        new ComponentConnectorPair(serverAction.getVIID(), strConnectorID,
            serverAction.getName(), WorkflowNavigator.findConnectorEndComponentName(
                handler, queue.getWorkflowMapSub(), serverAction.getVIID(), strConnectorID)));
  }

  /**
   * Matches the "-" plus queue UID suffix that getIterationID appends. Example:
   * "iteratorIndex-v1-q9" with "q9" gives true, and a null id gives false.
   */
  public static boolean isIterationIDForQueue(String strIterationID,
      String strQueueUID) {
    if (strIterationID != null &&
        strIterationID.endsWith("-" + strQueueUID))
      return true;
    return false;
  }

  /**
   * Undoes preHandling for the same action and file. It removes the logger registered under
   * VIID-queueUID and detaches the listener stored under the same download id. It does nothing
   * when the file has no FTP file.
   */
  public static void postHandling(ServerAction serverAction,
      HandlingModel handler, ItemQueue iq, FTFile fileSource) {
    DownloadListener listener = null;

    if (fileSource != null && fileSource.getFTPFile() != null) {
      LogUtil.removeLogger(serverAction.getVIID() + "-" + iq.getUID());

      listener = getDownloadListeners().remove(getDownloadID(serverAction,
          fileSource));
      if (listener != null)
        fileSource.getFTPFile().getConnection().removeDownloadListener(
            listener);
    }
  }

  /**
   * Only acts for files backed by an FTP file. It optionally opens a stream logger, then registers
   * a listener that broadcasts download start, progress and finish for this handler.
   */
  public static void preHandling(ServerAction serverAction,
      final HandlingModel handler, ItemQueue iq, final FTFile fileSource) {
    DownloadListener listener = null;

    if (fileSource != null && fileSource.getFTPFile() != null) {
      String strEnd = serverAction.getClassID();
      Logger logger = null;

      // Strips the 14-character "system.action." prefix, so "system.action.unzip" becomes "unzip"
      // for the log file name.
      if (strEnd.startsWith("system.action."))
        strEnd = strEnd.substring(14);

      // The per-stream logger exists only at FINER. Its name combines a timestamp, the escaped
      // file name and the action type, and it is registered under VIID-queueUID, the key
      // postHandling removes.
      if (CorbitServer.getLogManager().isLogging(Level.FINER)) {
        logger = LogUtil.addLogger(
            serverAction.getVIID() + "-" + iq.getUID(),
                StringUtil.folderNameEscape("FTP-stream"),
                CommonUtil.getTime("yyyy-MM-dd HHmmss ") +
            StringUtil.fileNameEscape(fileSource.getName()) + "_" +
                LUtil.string2safeFileName(strEnd));

        fileSource.getFTPFile().setLogger(logger);
      }
      // Each callback wraps its event type and the source file name in a HandlerEvent and builds a
      // live workflow message for the handler. A JMSException from sending is caught and ignored,
      // so it never reaches the connection calling the listener.
      listener = new DownloadListener() {

        @Override
        public void downloadFinished(
            AFTPConnection conn, FtpDownloadEvent evt) {
          HandlerEvent evtHandler = new HandlerEvent();
          Message msg = null;
          evtHandler.setEventType(HandlerEventType.DOWNLOAD_FINISHED);
          evtHandler.setEventObjectName(fileSource.getName());
          msg =
              CorbitServer.getBroadcastServer().getThread()
                  .createLiveWorkflowMessage(handler, evtHandler,
                      "event");
          try {
            CorbitServer.getBroadcastServer().send(msg,
                "topic.live");
          } catch (JMSException e) {
          }
        }

        @Override
        public void downloadStarted(AFTPConnection conn, String strPath) {
          HandlerEvent evtHandler = new HandlerEvent();
          Message msg = null;
          evtHandler.setEventType(HandlerEventType.DOWNLOAD_STARTED);
          evtHandler.setEventObjectName(fileSource.getName());
          msg =
              CorbitServer.getBroadcastServer().getThread()
                  .createLiveWorkflowMessage(handler, evtHandler,
                      "event");
          try {
            CorbitServer.getBroadcastServer().send(msg,
                "topic.live");
          } catch (JMSException e) {
          }
        }

        @Override
        public void downloadProgress(
            AFTPConnection conn, FtpProgressEvent evt) {
          HandlerEvent evtHandler = new HandlerEvent();
          Message msg = null;
          int iP;
          evtHandler.setEventType(HandlerEventType.DOWNLOAD_PROGRESS);
          evtHandler.setEventObjectName(fileSource.getName());
          // Percent done. Example: 250 of 1000 bytes gives 100*250*1.0/1000 = 25. With a total of
          // 0, the double division gives Infinity (cast to Integer.MAX_VALUE) or NaN when no bytes
          // are done (cast to 0).
          iP = (int) (100L * evt.getBytes() * 1.0 / evt.getTotalBytes());
          evtHandler.setModelProperty("progress", iP + "", false);
          msg =
              CorbitServer.getBroadcastServer().getThread()
                  .createLiveWorkflowMessage(handler, evtHandler,
                      "event");
          try {
            CorbitServer.getBroadcastServer().send(msg,
                "topic.live");
          } catch (JMSException e) {
          }
        }

      };
      // The map keeps only the latest listener for this download id, which is the one postHandling
      // will look up and detach.
      getDownloadListeners().remove(getDownloadID(serverAction, fileSource));
      if (listener != null) {
        getDownloadListeners().put(getDownloadID(serverAction, fileSource),
            listener);
        fileSource.getFTPFile().getConnection().addDownloadListener(listener);
      }
    }
  }

  public static String renderMacro(
      String strMacro, HandlingModel handler, IItemWrapper item)
      throws ParseException {
    return CorbitMacroUtil.renderMacroString(strMacro, handler, item);
  }

  /**
   * Normalizes the key to an "EIV-" prefix, so "x" and "EIV-x" address the same entry. A null
   * container stores null. A serialization IOException is logged as SEVERE and leaves the bucket
   * unchanged.
   */
  public static void setEndIterationValue(
      HandlingModel handler, String strIterationID, EndIterationContainer cnt) {
    String strKey = strIterationID.startsWith("EIV-") ? strIterationID : "EIV-" + strIterationID;
    if (cnt == null)
      handler.setStrongBucketValue(strKey, null);
    else
      try {
        handler.setStrongBucketValue(strKey, new BucketElement(cnt.toXML()));
      } catch (IOException e) {
        handler.log(Level.SEVERE, "Could not set end iteration value", e);
      }
  }

  public static void setIterationIndex(
      HandlingModel handler, String strVIID, String strQueueUID, int iIndex) {
    setIterationIndex(handler, getIterationID(strVIID, strQueueUID), iIndex);
  }

  /**
   * Stores the index as decimal text, which getIterationIndex parses back.
   */
  public static void setIterationIndex(
      HandlingModel handler, String strIterationID, int iIndex) {
    handler.setStrongBucketValue(strIterationID, new BucketString(iIndex + ""));
  }

  public void uninit() {
  }

  /**
   * Property model serialized to XML for "EIV-" bucket entries. The "qid" property holds the
   * bucket key, which defaults to empty, and "v" holds the value, which defaults to null. The
   * setters return this for chaining.
   */
  public static class EndIterationContainer extends APropertyModel {

    private static final long serialVersionUID = 1L;

    private static final String P_BUCKET_VALUE = "v";

    private static final String P_BUCKET_KEY = "qid";

    public String getBucketKey() {
      return getModelProperty(P_BUCKET_KEY, "");
    }

    public String getBucketValue() {
      return getModelProperty(P_BUCKET_VALUE, null);
    }

    public EndIterationContainer setBucketKey(String str) {
      setModelProperty(P_BUCKET_KEY, str, false);
      return this;
    }

    public EndIterationContainer setBucketValue(String str) {
      setModelProperty(P_BUCKET_VALUE, str, false);
      return this;
    }

  }

}
