/*
 * Saves an SMTP model sent as XML in the dataXML parameter and replies with the stored form. The
 * XML root element fills a new SMTPModel, and the SMTP manager's change receives it along with the
 * caller's VCID, or "unknown" if there is no user. On SQLException the model reference is dropped
 * and an error notification is built. The non-null check on mod then chooses between an OK reply,
 * which wraps the model's XML in a savedModel document, and UNKNOWN_ERROR.
 */
package se.obmevo.corbit.www.requesthandler;

import com.bravea.http.HttpErrorNotification;
import com.bravea.http.HttpNotification;
import com.bravea.util.LogUtil;
import com.bravea.util.StringUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.common.SMTPModel;
import se.obmevo.corbit.core.CorbitServer;
import se.obmevo.corbit.www.CorbitServlet;

public class APISaveSMTP extends AFTRequest {
    @Override
    public void executeImpl() throws IOException, TransformerException {
        String strDataXML = this.getParameter("dataXML", "");
        SMTPModel mod = null;
        HttpErrorNotification error = null;

        try {
            mod = new SMTPModel();
            mod.setXML(StringUtil.getXMLRootElement(strDataXML));

            CorbitServer.getSMTPManager().change(mod,
                this.getRequester().getUser() == null ? "unknown" : this
                    .getRequester().getUser().getVCID());
        } catch (SQLException e) {
            // Setting mod to null routes control to the error branch below; exceptions other than
            // SQLException are not caught here.
            mod = null;

            this.log(Level.SEVERE, "Error when saving SMTP", e);
            error = CorbitServlet.createResponseUnknownError(this
                .getRequester().getLocale(), e);
        }

        if (mod != null) {
            this.log(Level.FINER, LogUtil.wrapCollapsible(
                "Saved " + mod.getName(), mod.toHTMLString()));

            Document doc = StringUtil.getEmptyDocument("savedModel");
            // The model's element is adopted into the new document first, since appendChild
            // rejects a node owned by another document.
            doc.getDocumentElement().appendChild(
                doc.adoptNode(mod.toXML()));

            this.getRequester().responseAppXML(
                FileTrainResponseCode.OK.getCode(),
                doc.getDocumentElement());

            doc = null;
        }
        else {
            this.log(Level.WARNING, "Could not save component");

            this.getRequester().responseAppXML(
                FileTrainResponseCode.UNKNOWN_ERROR.getCode(), null,
                new HttpNotification[] { error });
        }

        strDataXML = null;
        mod = null;
        error = null;
    }
}
