/*
 * Saves a user account sent as XML in the "dataXML" parameter. A fresh CorbitUserModel is filled
 * from the root element and stored through the user manager's change call, which also receives the
 * VCID of the user making the request. The stored model is logged and returned inside a
 * "savedModel" element with the OK code. A null result is logged as a warning and answered with
 * the unknown-error code.
 */
package se.obmevo.corbit.server.www.requesthandler;

import java.io.IOException;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

import se.obmevo.corbit.common.CorbitUserModel;
import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;
import se.obmevo.www.LHttpErrorNotification;
import se.obmevo.www.LHttpNotification;

public class APISaveUser extends AFTRequest
{

   @Override
   public void executeImpl() throws IOException, TransformerException
   {
      String strDataXML = getParameter("dataXML", "");
      CorbitUserModel mod = null;
      LHttpErrorNotification error = null;
      mod = new CorbitUserModel();
      mod.setXML(StringUtil.getXMLRootElement(strDataXML));
      // The change is recorded under the requester's VCID, or "unknown" without a logged-in user;
      // the returned model replaces the parsed one.
      mod = CorbitServer.getUserManager().change(mod, getRequester().getUser() == null ? "unknown" : getRequester().getUser().getVCID(), true);
      if (mod != null)
      {
         log(Level.FINER, LogUtil.wrapCollapsible(new StringBuilder("Saved ").append(mod.getName()).toString(), mod.toHTMLString()));

         Document doc = StringUtil.getEmptyDocument("savedModel");
         // adoptNode moves the element into the reply document so that the append is allowed.
         doc.getDocumentElement().appendChild(doc.adoptNode(mod.toXML()));

         getRequester().responseAppXML(FileTrainResponseCode.OK.getCode(), doc.getDocumentElement());
         doc = null;

      }
      else
      {
         log(Level.WARNING, "Could not save component");
         getRequester().responseAppXML(FileTrainResponseCode.UNKNOWN_ERROR.getCode(), null, new LHttpNotification[] { error });
      }

      strDataXML = null;
      mod = null;
      error = null;
   }

}
