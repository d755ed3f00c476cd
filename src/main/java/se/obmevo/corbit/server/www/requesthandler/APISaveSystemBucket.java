/*
 * Saves a system bucket sent as XML in the "dataXML" parameter. A fresh BucketModel is filled from
 * the root element and handed to the system bucket manager's change call with the requesting
 * user's VCID. The returned model is logged and sent back inside a "savedModel" element with the
 * OK code. When the manager returns null, a warning is logged and the reply carries the
 * unknown-error code.
 */
package se.obmevo.corbit.server.www.requesthandler;

import java.io.IOException;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

import se.obmevo.corbit.common.BucketModel;
import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;
import se.obmevo.www.LHttpErrorNotification;
import se.obmevo.www.LHttpNotification;

public class APISaveSystemBucket extends AFTRequest
{

   @Override
   public void executeImpl() throws IOException, TransformerException
   {
      String strDataXML = getParameter("dataXML", "");
      BucketModel mod = null;
      LHttpErrorNotification error = null;
      mod = new BucketModel();
      mod.setXML(StringUtil.getXMLRootElement(strDataXML));
      // The reply uses the model returned by the manager rather than the parsed one; a request
      // with no user is recorded as "unknown".
      mod = CorbitServer.getSystemBucketManager().change(mod, getRequester().getUser() == null ? "unknown" : getRequester().getUser().getVCID(),
                                                         true);
      if (mod != null)
      {
         log(Level.FINER, LogUtil.wrapCollapsible(new StringBuilder("Saved ").append(mod.getName()).toString(), mod.toHTMLString()));

         Document doc = StringUtil.getEmptyDocument("savedModel");
         // The model's element is adopted into the new document before it is appended, as DOM
         // requires.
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
