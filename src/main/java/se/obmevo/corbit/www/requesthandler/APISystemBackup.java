package se.obmevo.corbit.www.requesthandler;

import java.io.IOException;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.core.CorbitServer;

/**
 * Initiates a system backup. The param <code>complete</code> specifies if the
 * backup should be complete.
 */
public class APISystemBackup extends AFTRequest {
    @Override
    public void executeImpl() throws IOException, TransformerException {
        boolean fComplete = "true".equals(this.getParameter("complete",
                "false"));

        CorbitServer.getSystemBackupServer().doBackup(fComplete);

        this.getRequester().responseAppXML(FileTrainResponseCode.OK.getCode(),
                null);
    }
}
