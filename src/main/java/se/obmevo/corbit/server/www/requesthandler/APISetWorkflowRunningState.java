/*
 * Starts or stops a live workflow: only the exact string "true" in "stateRun" means run, and any
 * other value, including the "---" default, means stop.
 */
package se.obmevo.corbit.server.www.requesthandler;

import java.io.IOException;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.server.CorbitServer;

public class APISetWorkflowRunningState extends AFTRequest
{

   @Override
   public void executeImpl() throws IOException, TransformerException
   {
      String strVCID = getParameter("dataVCID", "");
      String strStateRun = getParameter("stateRun", "---");
      boolean fRun = "true".equals(strStateRun);

      // The VCID is passed as given, even when "dataVCID" is absent and the value is empty.
      CorbitServer.getLiveWorkflowManager().setWorkflowRunning(strVCID, fRun, fRun ? 0 : 0);

      getRequester().responseCode(FileTrainResponseCode.OK.getCode());
      strStateRun = null;
   }
}
