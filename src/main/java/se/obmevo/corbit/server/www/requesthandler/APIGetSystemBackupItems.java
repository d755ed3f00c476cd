/*
 * Lists the system backups that are not complete as an XML document, each backup element carrying
 * its name and one tableItem child per table, and sends it as an OK application XML reply. An
 * empty backup list, or one where every backup is complete, yields an empty systemBackupItems
 * root.
 */
package se.obmevo.corbit.server.www.requesthandler;

import java.io.IOException;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.service.BackupItem;
import se.obmevo.util.StringUtil;

public class APIGetSystemBackupItems extends AFTRequest
{
	
	public APIGetSystemBackupItems()
	{
		
	}
	
	
	@Override
	public void executeImpl() throws IOException, TransformerException
    {

		Document doc = StringUtil.getEmptyDocument("systemBackupItems");
		Element elRoot = doc.getDocumentElement();
		Element elTmp = null;
		Element elTable = null;

		List<BackupItem> lstBackup = CorbitServer.getSystemBackupServer().getBackups();

		for (BackupItem backup : lstBackup)
		{
			// Don't list complete files.
			if(!backup.isComplete())
			{
				elTmp = doc.createElement("backupItem");
				elTmp.setAttribute("name", backup.getName());
				
				// Table elements are appended to the backup element in the order tables() yields
				// them.
				for (String strTable : backup.tables())
				{
					elTable = doc.createElement("tableItem");
					elTable.setAttribute("name", strTable);
					elTmp.appendChild(elTable);
				}

				elRoot.appendChild(elTmp);
			}
		}

		getRequester().responseAppXML( FileTrainResponseCode.OK.getCode(), elRoot);
				
		doc = null;
		elRoot = null;
		elTmp = null;
		elTable = null;
    }
}
