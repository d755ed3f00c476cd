/*
 * Copies, or links, the source file resolved for the queued item to a destination computed from
 * this model's settings. ServerActionUtil pre- and post-handling wrap the work, and the finally
 * block runs post-handling on every exit. A missing source or destination is only logged. A failed
 * copy raises WorkflowRuntimeException, so every normal return is true.
 */
package se.obmevo.corbit.server.wc.action;

import java.io.IOException;
import java.text.ParseException;
import java.util.logging.Level;

import javax.mail.MessagingException;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.IFileItem;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.TemporaryULLogger;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.wcomponent.action.ActionCopyModel;
import se.obmevo.corbit.server.ServerAction;
import se.obmevo.corbit.server.util.ServerActionUtil;
import se.obmevo.core.LUtil;
import se.obmevo.util.LFileUtil;

public class ServerActionCopy extends ActionCopyModel implements ServerAction
{
  private static final long serialVersionUID = 1L;

  @Override
  public boolean executeAction(HandlingModel handler, ItemQueue iq) throws WorkflowRuntimeException, IOException,
      InterruptedException, ParseException, MessagingException, XPathExpressionException, IllegalArgumentException
  {
    boolean fCopied = true;

    // Collects messages from the destination lookup, which are later attached under the
    // collapsible copy log entry.
    TemporaryULLogger loggerIntern = new TemporaryULLogger();

    FTFile fileSource = getSourceFile(this, handler, iq.getItem());
    // This is the file actually copied. For an FTP source it is replaced by the handler's local
    // file, while timestamps and length are still read from fileSource.
    FTFile fileSourceHandle = fileSource;
    IFileItem fileDestination = getDestinationFile(this, handler, iq.getItem(), fileSource, loggerIntern);

    if (fileSource != null) log(Level.FINER, "Gets destination file when copying " + fileSource.getName() + " (path " + fileSource.getPathFromRoot() + "): " + fileDestination);
    try
    {
      // Runs before the existence check, so post-handling in finally also follows the early return
      // below.
      ServerActionUtil.preHandling(this, handler, iq, fileSource);

      if (fileSource == null || !fileSource.fileExists())
      {
        log(Level.WARNING, "Source file not found <b>" + (fileSource == null ? "" : fileSource.getPath()) + "</b>");
        // A missing source counts as success: the method returns true after logging.
        return true;
      }

      log(Level.FINER, LUtil.logWrapCollapsible("Copies <b>"+fileSource+"</b> &rarr; <b>"+fileDestination+"</b>"+(isCreatingLink() ? " (creating link)" : ""), loggerIntern.getLog()));

      if (fileSource != null && fileDestination != null)
      {
        // Skip only when all three match, e.g. source and existing destination both modified at
        // 1000 with length 500; a length of 501 on either side makes the copy go ahead.
        if ( isIgnoreIfSame() && fileDestination.fileExists() &&
            fileSource.lastModified() == fileDestination.lastModified() &&
            fileSource.getLength() == fileDestination.fileSize() )
        {
          log(Level.INFO, "Ignoring copying since source and destination is considered the same and setup is used to ignore copying in that case.");
        }
        else
        {
          if (fileSource.getFTPFile() != null) fileSourceHandle = handler.getLocalFtpFile();

          fCopied = LFileUtil.copy(fileSourceHandle, fileDestination, isCreatingLink(), false, getTemporaryLogger());
          // A false result becomes an exception carrying the destination path, and post-handling
          // still runs.
          if (!fCopied) throw new WorkflowRuntimeException(WorkflowRuntimeError.UNKNOWN_ERROR, fileDestination.getFilePath());

          log(Level.FINE, LUtil.logWrapCollapsible("\u2713 Copied", LUtil.getFileLogInfo(fileDestination)));
          // When isSetModificationTime is false the destination takes the source's timestamp;
          // otherwise it keeps whatever time the copy gave it.
          if (!isSetModificationTime()) fileDestination.setLastModifiedTime(fileSource.lastModified());
        }
      }
      else if (fileSource != null && fileDestination == null)
        log(Level.WARNING, "No destination (possible reason: destination file exists and no overwrite is set) for source file");
    }
    finally
    {
      ServerActionUtil.postHandling(this, handler, iq, fileSource);
    }

    loggerIntern = null;
    fileSource = null;
    fileDestination = null;
    return true;
  }
}
