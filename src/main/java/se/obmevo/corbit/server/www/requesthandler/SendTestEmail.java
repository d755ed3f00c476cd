/*
 * Sends a test email using SMTP settings supplied in the request rather than loaded from the SMTP
 * manager. The XML in the "smtp" parameter fills a fresh SMTPModel, which sends to the address in
 * "e" and writes to the requester's logger. Key, certificate and messaging exceptions are logged
 * and turned into an error notification. The reply is the OK code with no content, or the
 * unknown-error code with that notification.
 */
package se.obmevo.corbit.server.www.requesthandler;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.logging.Level;

import javax.mail.MessagingException;
import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.common.SMTPModel;
import se.obmevo.corbit.server.www.CorbitServlet;
import se.obmevo.util.StringUtil;
import se.obmevo.www.LHttpErrorNotification;
import se.obmevo.www.LHttpNotification;

public class SendTestEmail extends AFTRequest
{

   @Override
   public void executeImpl() throws IOException, TransformerException
   {
      String strSMTPXML = getParameter("smtp", "");
      String strEmail = getParameter("e", "");
      SMTPModel mod = null;
      LHttpErrorNotification error = null;
      try
      {
         mod = new SMTPModel();
         // The model exists only for this request; this handler does not store it.
         mod.setXML(StringUtil.getXMLRootElement(strSMTPXML));
         // The target address is passed through as given, including an empty string when "e" is
         // absent.
         mod.sendTestEmail(strEmail, getRequester().getLogger());
      }
      catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException | CertificateException | MessagingException e)
      {
         log(Level.SEVERE, "Error when sending test emil", e);
         error = CorbitServlet.createResponseUnknownError(getRequester().getLocale(), e);
      }
      if (error == null)
      {
         getRequester().responseAppXML(FileTrainResponseCode.OK.getCode(), null);
      }
      else
      {
         getRequester().responseAppXML(FileTrainResponseCode.UNKNOWN_ERROR.getCode(), null, new LHttpNotification[] { error });
      }

      strSMTPXML = null;
      strEmail = null;
      mod = null;
      error = null;
   }

}
