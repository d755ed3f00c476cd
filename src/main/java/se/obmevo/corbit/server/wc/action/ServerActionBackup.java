/*
 * Copies the item's source file or directory tree to the destination that the action model
 * resolves. A source on FTP is replaced by the local copy held by the handler. A missing source
 * only logs a warning and still returns true. A failed copy raises a WorkflowRuntimeException.
 * Post-handling runs in every case. The private doBackup method walks directories depth-first,
 * skips hidden entries and stops at the first failed copy.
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
import se.obmevo.corbit.common.wcomponent.action.ActionBackupModel;
import se.obmevo.corbit.server.ServerAction;
import se.obmevo.corbit.server.util.ServerActionUtil;
import se.obmevo.core.LUtil;
import se.obmevo.util.LFileUtil;

/**
 * The server action backup.
 *
 */
public class ServerActionBackup extends ActionBackupModel implements ServerAction {

    /**
     * @see {@linkplain Serializable}. tag for serializable objects. Must be updated if class chages.
     */
    private static final long serialVersionUID = 1L;

    @Override
    public boolean executeAction(HandlingModel handler, ItemQueue iq) throws WorkflowRuntimeException,
            IOException, InterruptedException, ParseException, MessagingException,
            XPathExpressionException, IllegalArgumentException {

        // Collects the messages logged while the destination is resolved; they are shown later
        // inside the collapsible backup log entry.
        TemporaryULLogger loggerIntern = new TemporaryULLogger();


        // source and destination files
        FTFile fileSource = getSourceFile(this, handler, iq.getItem());
        // Kept apart from fileSource so the local FTP copy is used for copying while pre- and
        // post-handling still get the original source.
        FTFile fileSourceHandle = fileSource;
        IFileItem fileDestination =
                getDestinationFile(this, handler, iq.getItem(), fileSource, loggerIntern);

        try {
            /* pre action handling of input files */
            ServerActionUtil.preHandling(this, handler, iq, fileSource);

            if (fileSource.getFTPFile() != null) {
                // the ftp transfer model of the handler contains the local file for source
                // handling
                // retrieve
                fileSourceHandle = handler.getLocalFtpFile();
            }

            // Returns true on purpose, so a missing source does not stop the workflow; the finally
            // block still runs post-handling.
            if (fileSourceHandle == null || !fileSourceHandle.fileExists()) {
                // log warning
                log(Level.WARNING, "Source file not found <b>"
                        + (fileSourceHandle == null ? "" : fileSourceHandle.getPath()) + "</b>");

                // exit point
                return true;
            }

            // log
            log(Level.FINER, LUtil
                    .logWrapCollapsible(
                            "Backup of <b>" + LUtil.htmlEscape(String.valueOf(fileSourceHandle)) + "</b> &rarr; <b>"
                                    + LUtil.htmlEscape(String.valueOf(fileDestination)) + "</b>", loggerIntern.getLog()));


            // copy
            if (!doBackup(handler, fileSourceHandle, fileDestination)) {
                // doBackup returns false when any file copy fails, which includes a failure
                // partway through a directory tree.
                throw new WorkflowRuntimeException(WorkflowRuntimeError.UNKNOWN_ERROR, "");
            }
        } finally {
            /* post action handling of result files */
            ServerActionUtil.postHandling(this, handler, iq, fileSource);
        }

        return true;
    }

    /**
     * Performs the backup.
     *
     * @param HandlingModel handler
     * @param FTFile fileSource
     * @param IFileItem fileDestination
     * @return boolean success or not
     * @throws IOException
     */
    private boolean doBackup(HandlingModel handler, FTFile fileSource, IFileItem fileDestination) throws IOException {
        boolean fSuccess = false;

        // A source that is not a regular file is treated as a directory; its entries may already
        // be partly copied when a failure is reported.
        if (fileSource.isFile()) {
            if (LFileUtil.copy(fileSource, fileDestination)) {
                // The copy gets the source's last-modified time, so the backup keeps the original
                // timestamp.
                fileDestination.setLastModifiedTime(fileSource.lastModified());
                fSuccess = true;
            }
        } else {
            // create directory
            fileDestination.mkdirs();

            // loop items
            String[] rgstr = fileSource.listFileNames();
            FTFile fileTmp = null;
            fSuccess = true;
            // A null listing counts as empty: the destination directory is still created and the
            // result is success.
            int iM = (rgstr == null ? 0 : rgstr.length);
            // The loop stops as soon as one entry fails, so later entries in that directory are
            // not copied.
            for (int i = 0; i < iM && fSuccess; i++) {
                // The name is appended to both source and destination, so the copied tree keeps
                // the same relative layout.
                fileTmp = fileSource.appendFileName(rgstr[i]);

                // skip hidden files
                if (fileTmp.isHidden()) {
                    // Hidden entries are skipped, not failed, and leave fSuccess unchanged.
                    continue;
                }

                // next recursion
                fSuccess =
                        fSuccess
                                && doBackup(handler, fileTmp,
                                        fileDestination.appendFileName(rgstr[i]));
            }

            rgstr = null;
            fileTmp = null;
        }
        return fSuccess;
    }

}
