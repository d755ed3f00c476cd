/*
 * Restores chosen tables from one system backup folder, picked by the itemID request parameter.
 * The code lists the backup root and takes the first subdirectory whose name starts with the fixed
 * backup prefix and ends with itemID. It sends an OK response and then hands that folder and the
 * parsed table list to the backup server's doRestore. When no folder matches, the answer is
 * UNKNOWN_ERROR.
 */
package se.obmevo.corbit.www.requesthandler;

import com.bravea.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.core.CorbitServer;

/**
 * Restore system data from backup. The param <code>itemID</code> selects
 * which backup to restore from and <code>tableList</code> identifies a comma
 * separated list with the table names to restore.
 */
public class APIRestoreSystemBackup extends AFTRequest {
    @Override
    public void executeImpl() throws IOException, TransformerException {
        // The default "---" applies when itemID is absent, so only a folder name ending in "---"
        // could then match.
        String strItem = this.getParameter("itemID", "---");
        String strTableList = this.getParameter("tableList", "");
        File fileRoot = CorbitServer.getPrefManager().getSystemBackupFolder();
        // File.list returns null when the folder is missing or unreadable; the loop bound below
        // then becomes 0 and the not-found response is sent.
        String[] fileNames = fileRoot.list();
        File fileTmp = null;
        boolean fRestoreFound = false;

        this.log(Level.INFO, "Restores system backup from <b>", strItem,
                "</b>, tables: ", strTableList);

        for (int i = 0, count = fileNames == null ? 0 : fileNames.length; i < count; i++) {
            fileTmp = new File(fileRoot, fileNames[i]);
            // File.list gives no ordering guarantee, so if two folders both match, either may be
            // the one restored; the break stops after the first.
            if (fileTmp.isDirectory()
                    && fileTmp.getName().startsWith("Corbit backup")
                    && fileNames[i].endsWith(strItem)) {
                fRestoreFound = true;

                // --- Callback to indicate: OK
                this.getRequester().responseAppXML(
                        FileTrainResponseCode.OK.getCode(), null);

                // The client has already received OK before doRestore starts. tableList is split
                // on commas by separateList, and an empty list is passed through as whatever that
                // call returns for "".
                CorbitServer.getSystemBackupServer().doRestore(fileTmp,
                        StringUtil.separateList(strTableList,
                                ",", true, true),
                        this.getRequester().getLogger());
                break;
            }
        }

        if (!fRestoreFound) {
            // --- Callback to indicate: UNKNOWN_ERROR
            this.getRequester().responseAppXML(
                    FileTrainResponseCode.UNKNOWN_ERROR.getCode(), null);
        }

        // Cleanup
        fileRoot = null;
        fileNames = null;
        fileTmp = null;
    }
}
