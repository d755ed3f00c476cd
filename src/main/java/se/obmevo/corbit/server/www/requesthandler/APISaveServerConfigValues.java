/*
 * Writes server preferences from the request's own parameters. Each parameter whose key appears in
 * the preference manager's allowed-key map is stored with its value, and every other key is
 * skipped. Any exception inside the loop is logged and turned into an error notification. The
 * reply is then either a bare OK code or the unknown-error code with that notification.
 */
package se.obmevo.corbit.server.www.requesthandler;

import java.io.IOException;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.www.CorbitServlet;
import se.obmevo.www.LHttpErrorNotification;
import se.obmevo.www.LHttpNotification;

public class APISaveServerConfigValues extends AFTRequest
{

   @Override
   public void executeImpl() throws IOException, TransformerException
   {
      LHttpErrorNotification error = null;
      log(Level.INFO, "Sets server properties, checks the keys");

      try
      {

         for (String strKey : getParameterKeys())
         {
            // Only keys present in the allowed map reach setProperty, so no other request
            // parameter is stored as a property.
            if (CorbitServer.getPrefManager().getAllowedKeys().containsKey(strKey))
            {
               log(Level.INFO, new StringBuilder("Sets server property <b>").append(strKey).append("</b>: ").append(getParameter(strKey, ""))
                               .toString());
               // If setProperty throws partway through, keys set earlier in the loop stay set
               // while the reply reports an error; for example, with keys a, b, c, a failure on b
               // leaves a changed and c untouched.
               CorbitServer.getPrefManager().setProperty(strKey, getParameter(strKey, ""));
               continue;
            }
            // The keys "r" and "sid" are skipped without a log entry; any other unknown key is
            // logged at FINER as ignored.
            if (!strKey.equals("r") && !strKey.equals("sid"))
            {
               log(Level.FINER, new StringBuilder("Ignores call parameter <b>").append(strKey).append("</b>").toString());
            }
         }
      }
      catch (Exception e)
      {
         log(Level.SEVERE, "Error when saving server properties", e);
         error = CorbitServlet.createResponseUnknownError(getRequester().getLocale(), e);
      }

      if (error == null)
      {
         getRequester().responseAppXML(FileTrainResponseCode.OK.getCode());

      }
      else
      {
         getRequester().responseAppXML(FileTrainResponseCode.UNKNOWN_ERROR.getCode(), null, new LHttpNotification[] { error });
      }
      error = null;
   }

}
