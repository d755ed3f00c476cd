/*
 * Saves the setup of an external integration tool. The "toolID" parameter and the raw "dataXML"
 * string go straight to the external tool manager, which returns the saved tool or null. On
 * success the tool's setup XML is returned inside a "savedModel" element with the OK code; a null
 * result is logged as a warning and answered with the unknown-error code.
 */
package se.obmevo.corbit.server.www.requesthandler;

import java.io.IOException;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.external.IExternalTool;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;
import se.obmevo.www.LHttpErrorNotification;
import se.obmevo.www.LHttpNotification;

public class APISaveIntegrationToolSetup extends AFTRequest
{

   @Override
   public void executeImpl() throws IOException, TransformerException
   {
      String strToolID = getParameter("toolID", "");
      String strDataXML = getParameter("dataXML", "");
      IExternalTool tool = null;
      LHttpErrorNotification error = null;

      // Unlike the model-based save handlers, this one neither parses the XML itself nor passes
      // the requesting user's VCID.
      tool = CorbitServer.getExternalToolManager().saveTool(strToolID, strDataXML);
      if (tool != null)
      {
         log(Level.FINER, LogUtil.wrapCollapsible("Saved", tool.toString()));

         Document doc = StringUtil.getEmptyDocument("savedModel");
         // The setup element is adopted into the reply document before it is appended, as DOM
         // requires for nodes from another document.
         doc.getDocumentElement().appendChild(doc.adoptNode(tool.getSetupXML()));

         getRequester().responseAppXML(FileTrainResponseCode.OK.getCode(), doc.getDocumentElement());
         doc = null;

      }
      else
      {
         log(Level.WARNING, "Could not save component");
         getRequester().responseAppXML(FileTrainResponseCode.UNKNOWN_ERROR.getCode(), null, new LHttpNotification[] { error });
      }

      strDataXML = null;
      tool = null;
      error = null;
   }

}
