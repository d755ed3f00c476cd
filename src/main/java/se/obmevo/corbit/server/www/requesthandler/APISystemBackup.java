/*
 * Starts a system backup, complete only when the "complete" parameter is exactly "true", then
 * replies with the OK code and no content.
 */
package se.obmevo.corbit.server.www.requesthandler;

import java.io.IOException;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.server.CorbitServer;

public class APISystemBackup extends AFTRequest
{

   @Override
   public void executeImpl() throws IOException, TransformerException
   {
      boolean fComplete = "true".equals(getParameter("complete", "false"));

      CorbitServer.getSystemBackupServer().doBackup(fComplete);

      getRequester().responseAppXML(FileTrainResponseCode.OK.getCode(), null);
   }

}
