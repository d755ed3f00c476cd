/*
 * Starts or stops one workflow identified by dataVCID. The workflow is looked up first. When it is
 * found, setWorkflowRunning is called, and the model it returns replaces the looked-up one. The
 * response code is always OK, with that model's XML as the body, or no body when the VCID was
 * unknown.
 */
package se.obmevo.corbit.www.requesthandler;

import java.io.IOException;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.core.CorbitServer;
import se.obmevo.corbit.core.ServerWorkflowModel;

/**
 * Sets workflow running state, true or false. Accepted parameters are
 * <code>dataVCID</code> and <code>stateRun</code>.
 */
public class APISetWorkflowRunningState extends AFTRequest {
    @Override
    public void executeImpl() throws IOException, TransformerException {
        String strVCID = this.getParameter("dataVCID", "");
        String strStateRun = this.getParameter("stateRun", "---");
        // Only the exact string "true" means run; a missing stateRun ("---"), "TRUE" or "1" all
        // mean stop.
        boolean fRun = "true".equals(strStateRun);
        ServerWorkflowModel data = null;

        data = CorbitServer.getWorkflowManager().getDataWithVCID(strVCID);

        if (data != null) {
            this.log(Level.FINER, "Sets workflow state: <b>", fRun ? "run"
                    : "stop", "</b>, for workflow <b>", data.getName(),
                    "</b>");
            data = CorbitServer.getWorkflowManager().setWorkflowRunning(
                    strVCID, fRun, fRun ? 0 : 0);
        } else {
            this.log(Level.WARNING,
                    "Could not find any workflow with VCID <b>", strVCID,
                    "</b>");
        }

        // An unknown VCID shows up only as the empty body, not in the response code; a null return
        // from setWorkflowRunning also leaves the body empty.
        this.getRequester().responseAppXML(FileTrainResponseCode.OK.getCode(),
                data == null ? null : data.toXML());

        strVCID = null;
        strStateRun = null;
    }
}
