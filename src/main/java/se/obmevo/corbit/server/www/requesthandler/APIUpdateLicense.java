/*
 * Installs a license string from the "license" parameter into the first license file, then
 * rechecks the license. The reply is a "ServerInfo" document whose "server" element reports the
 * license type, holder and expiry as read back from LUtil. Any Throwable from the update is only
 * logged, so the reply carries the OK code even when the update fails and shows whichever license
 * is in effect after the check.
 */
package se.obmevo.corbit.server.www.requesthandler;

import java.io.IOException;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.server.CorbitServerThread;
import se.obmevo.corbit.server.service.util.CorbitServerUtil;
import se.obmevo.core.LUtil;
import se.obmevo.license.LLicenseUtil;
import se.obmevo.util.StringUtil;

/**
 * This method is used to upload a new license string and activate it.
 */
public class APIUpdateLicense extends AFTRequest
{

   @Override
   public void executeImpl() throws IOException, TransformerException
   {
      String strLicense = getParameter("license", "");
      Document doc = StringUtil.getEmptyDocument("ServerInfo");
      Element elRoot = doc.getDocumentElement();
      Element elServer = null;

      log(Level.FINER, "Updates license");
      try
      {
         // Catching Throwable keeps a failed update from ending the request before the license
         // check and the reply.
         LLicenseUtil.updateLicense(CorbitServerUtil.LICENSE_FILE_1, strLicense, "", "LICENSE_SECRET_PLACEHOLDER");
      }
      catch (Throwable e)
      {
         log(Level.WARNING, "License could not be updated", e);
      }

      // The check runs whether or not the update succeeded, so the attributes below reflect the
      // state after it.
      CorbitServerThread.checkLicense(false);

      elServer = doc.createElement("server");
      // Missing values default to "1" for the type and to empty strings for the holder and expiry
      // date.
      elServer.setAttribute("license-type", LUtil.get("App.license.type") == null ? "1" : (String) LUtil.get("App.license.type"));
      elServer.setAttribute("license-holder", LUtil.get("App.license.licensee") == null ? "" : (String) LUtil.get("App.license.licensee"));
      elServer.setAttribute("license-demoEndTime", LUtil.get("App.license.expireDate") == null ? "" : (String) LUtil.get("App.license.expireDate"));

      if (elServer != null)
         elRoot.appendChild(elServer);

      getRequester().responseAppXML(FileTrainResponseCode.OK.getCode(), elRoot);
   }

}
