/*
 * Saves a workflow setup sent in the "dataXML" parameter. The XML fills a new
 * ServerWorkflowSetupModel, which is compared with the stored workflow of the same VCID before it
 * is saved. A changed auto-activate flag clears the preferred auto-activate setting, and a
 * workflow with no stored version is marked as imported in the live workflow manager. The workflow
 * manager's change call then stores the model; the reply carries the stored model in a
 * "savedModel" element, or the unknown-error code when the result is null.
 */
package se.obmevo.corbit.server.www.requesthandler;

import java.io.IOException;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerWorkflowSetupModel;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;
import se.obmevo.www.LHttpErrorNotification;
import se.obmevo.www.LHttpNotification;

public class APISaveWorkflow extends AFTRequest
{

   @Override
   public void executeImpl() throws IOException, TransformerException
   {

      String strDataXML = getParameter("dataXML", "");
      ServerWorkflowSetupModel mod = null;
      LHttpErrorNotification error = null;
      mod = new ServerWorkflowSetupModel();
      mod.setXML(StringUtil.getXMLRootElement(strDataXML));
      // The raw XML and the model's HTML form are both HTML-escaped before going into collapsible
      // log sections, so their markup shows as text.
      log(Level.INFO, new StringBuilder("Saves workflow '<b>").append(mod.getName()).append("</b>' ")
                                                               .append(LogUtil.wrapCollapsible("XML", StringUtil.htmlEscape(strDataXML)))
                                                               .append(LogUtil.wrapCollapsible("Model", StringUtil.htmlEscape(mod.toHTMLString())))
                                                               .toString());

      // The lookup uses the VCID read from the incoming XML, so it has to come after setXML.
      ServerWorkflowSetupModel modOld = CorbitServer.getWorkflowManager().getDataWithVCID(mod.getVCID());
      if (modOld != null && modOld.isAutoActivate() != mod.isAutoActivate())
      {
         /*
          * Auto-activate has been changed. Set the preferred auto-activate
          * to false.
          */
         mod.setPreferredAutoActivate(false);
      }

      /*
       * No earlier version of the workflow exists, mark it as imported.
       */
      if (modOld == null)
      {
         // This runs before the save below, keyed by the VCID taken from the incoming XML.
         CorbitServer.getLiveWorkflowManager().setImported(mod.getVCID());
      }

      // Changes made to mod above, such as the cleared preferred auto-activate flag, are part of
      // what gets stored; the change is recorded under the requester's VCID or "unknown".
      mod = CorbitServer.getWorkflowManager().change(mod, getRequester().getUser() == null ? "unknown" : getRequester().getUser().getVCID(), true);
      if (mod != null)
      {
         Document doc = StringUtil.getEmptyDocument("savedModel");
         doc.getDocumentElement().appendChild(doc.adoptNode(mod.toXML()));

         getRequester().responseAppXML(FileTrainResponseCode.OK.getCode(), doc.getDocumentElement());
         doc = null;

      }
      else
      {
         log(Level.WARNING, "Could not save station");
         getRequester().responseAppXML(FileTrainResponseCode.UNKNOWN_ERROR.getCode(), null, new LHttpNotification[] { error });
      }

      strDataXML = null;
      mod = null;
      error = null;
   }

}
