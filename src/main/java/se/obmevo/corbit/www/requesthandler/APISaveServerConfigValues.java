package se.obmevo.corbit.www.requesthandler;

import com.bravea.http.HttpErrorNotification;
import com.bravea.http.HttpNotification;

import java.io.IOException;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.core.CorbitServer;
import se.obmevo.corbit.www.CorbitServlet;

/**
 * Copies request parameters into the server preferences, keeping only keys found in the pref
 * manager's allowed-keys map. Each parameter key is checked in turn. Allowed keys are logged and
 * set with their value. The r and sid keys are skipped silently, and any other key is only logged
 * at FINER. Any exception stops the loop and yields UNKNOWN_ERROR, while properties set before it
 * stay set.
 */
public class APISaveServerConfigValues extends AFTRequest {
    @Override
    public void executeImpl() throws IOException, TransformerException {
        HttpErrorNotification error = null;

        this.log(Level.INFO,
                "Sets server properties, checks the keys");

        try {
            for (String strKey : this.getParameterKeys()) {
                // containsKey shows the allowed keys are held as a map keyed by property name; the
                // map is fetched anew on every iteration.
                if (CorbitServer.getPrefManager().getAllowedKeys()
                        .containsKey(strKey)) {
                    this.log(Level.INFO, "Sets server property <b>", strKey,
                            "</b>: ", this.getParameter(strKey, ""));

                    CorbitServer.getPrefManager().setProperty(strKey,
                            this.getParameter(strKey, ""));
                } else if (!strKey.equals("r")
                        && !strKey.equals("sid")) {
                    this.log(Level.FINER, "Ignores call parameter <b>", strKey,
                            "</b>");
                }
            }
        } catch (Exception e) {
            this.log(Level.SEVERE, "Error when saving server properties", e);
            error = CorbitServlet.createResponseUnknownError(this
                    .getRequester().getLocale(), e);
        }

        // error stays null only when the whole loop finished, so a request with no parameters at
        // all still gets OK.
        if (error == null) {
            this.getRequester().responseAppXML(
                    FileTrainResponseCode.OK.getCode());
        } else {
            this.getRequester()
                    .responseAppXML(
                            FileTrainResponseCode.UNKNOWN_ERROR.getCode(),
                            null, new HttpNotification[] { error });
        }

        error = null;
    }
}
