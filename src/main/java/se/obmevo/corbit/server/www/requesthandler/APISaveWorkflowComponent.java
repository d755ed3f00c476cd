/*
 * Saves one workflow component sent as XML in the "dataXML" parameter. The component manager's
 * factory builds the matching IWComponentModel from the root element, and for-each actions also
 * have their workflow map logged. The model is then passed to updateComponent together with the
 * requesting user's VCID and the requester's logger. SQL and reflection exceptions from these
 * steps are logged and turned into an error notification. The saved model is returned in a
 * "savedModel" element only when a model exists and no error was recorded.
 */
package se.obmevo.corbit.server.www.requesthandler;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.wcomponent.action.ActionForEachModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.www.CorbitServlet;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;
import se.obmevo.www.LHttpErrorNotification;
import se.obmevo.www.LHttpNotification;

public class APISaveWorkflowComponent extends AFTRequest
{

   @Override
   public void executeImpl() throws IOException, TransformerException
   {
      String strDataXML = getParameter("dataXML", "");
      IWComponentModel mod = null;
      LHttpErrorNotification error = null;
      try
      {
         // The raw XML is escaped so that it appears as text in the log.
         log(Level.FINER, LogUtil.wrapCollapsible("Data XML", StringUtil.xmlEscape(strDataXML)));

         // The concrete model class is chosen by the manager from the XML, which is where the
         // reflection exceptions caught below can arise.
         mod = CorbitServer.getWComponentManager().createWComponent(StringUtil.getXMLRootElement(strDataXML));

         if (mod instanceof ActionForEachModel)
         {
            // The cast follows the instanceof check; the map's XML is formatted and then escaped
            // so that it reads as text in the log.
            log(Level.INFO, new StringBuilder().append("Workflow map: ").append(StringUtil.xmlEscape(StringUtil.formatXML(((ActionForEachModel) mod).getWorkflowMap().toXML()))).toString());
         }
         log(Level.FINER, LogUtil.wrapCollapsible("Created workflow component model", mod.toHTMLString()));



         // updateComponent returns nothing that is used here; the reply below sends mod as it was
         // built from the request XML.
         CorbitServer.getWComponentManager().updateComponent(mod, getRequester().getUser() == null ? "unknown" : getRequester().getUser().getVCID(),
                                                           true, getRequester().getLogger(), getRequester().getLoggerID());
      }
      catch (SQLException | InstantiationException | IllegalAccessException | InvocationTargetException | IllegalArgumentException | NoSuchMethodException | SecurityException e)
      {
         log(Level.SEVERE, "Error when saving component", e);
         error = CorbitServlet.createResponseUnknownError(getRequester().getLocale(), e);
      }
      // Both checks are needed: mod is assigned before updateComponent, so if updateComponent
      // throws, mod is non-null while error is set, and the reply must still be the error.
      if (mod != null && error == null)
      {
         Document doc = StringUtil.getEmptyDocument("savedModel");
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
