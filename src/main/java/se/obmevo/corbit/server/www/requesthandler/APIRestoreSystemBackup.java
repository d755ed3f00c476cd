/*
 * Restores a system backup chosen by the client, optionally limited to a comma-separated list of
 * tables. It looks in the backup folder for the first directory matching the item ID. When one is
 * found it replies OK before handing it to the backup server; when none is found it replies with
 * an error.
 */
package se.obmevo.corbit.server.www.requesthandler;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.util.StringUtil;

/**
 * Does a system restore
 * 
 */
public class APIRestoreSystemBackup extends AFTRequest {

	@Override
	public void executeImpl() throws IOException, TransformerException {
		// With no itemID the default "---" is used, which matches only a folder whose name ends in
		// those characters.
		String strItem = getParameter("itemID", "---");
		String strTableList = getParameter("tableList", "");

		File fileRoot = CorbitServer.getPrefManager().getSystemBackupFolder();
		String[] rgstr = fileRoot.list();
		File fileTmp = null;
		boolean fRestoreFound = false;

		log(Level.INFO, "Restores system backup from <b>" + strItem + "</b>, tables: " + strTableList);

		// File.list returns null when the folder is missing or cannot be read; that is treated as
		// an empty folder, so the error response is sent.
		int iM = rgstr == null ? 0 : rgstr.length;
		for(int i = 0; i < iM; i++) {
			fileTmp = new File(fileRoot, rgstr[i]);
			// The match needs a directory whose name starts with "Corbit backup" and ends with the
			// item ID; the first match in list order wins, and File.list gives no set order.
			if(fileTmp.isDirectory() && fileTmp.getName().startsWith("Corbit backup") && rgstr[i].endsWith(strItem)) {
				fRestoreFound = true;
				// OK is sent before the restore runs, so a failure in doRestore is not reflected
				// in this response.
				getRequester().responseAppXML(FileTrainResponseCode.OK.getCode(), null);
				CorbitServer.getSystemBackupServer().doRestore(fileTmp, StringUtil.separateList(strTableList, ",", true, true), getRequester().getThreadGroup(), getRequester().getLogger());
				break;
			}
		}
		
		if(!fRestoreFound) {
			getRequester().responseAppXML(FileTrainResponseCode.UNKNOWN_ERROR.getCode(), null);
		}
		
		fileRoot = null;
		rgstr = null;
		fileTmp = null;
	}

}
