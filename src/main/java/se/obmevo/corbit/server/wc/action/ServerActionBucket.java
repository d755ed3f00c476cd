/*
 * Writes a configured list of key/value pairs into one of three bucket scopes as a workflow step.
 * Each entry's key and value are macro-rendered against the current item. The action's bucket
 * type, chosen once for all entries, sends the result to the workflow setup (STATION), the
 * handler's strong bucket (OBJECT) or the server-wide system store (SYSTEM).
 * ServerActionUtil.preHandling runs first and postHandling runs last even when an entry fails, and
 * entries written before a failure stay written.
 */
package se.obmevo.corbit.server.wc.action;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.logging.Level;

import javax.mail.MessagingException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.bucket.BucketString;
import se.obmevo.bucket.IBucketItem;
import se.obmevo.corbit.common.BucketModel;
import se.obmevo.corbit.common.BucketType;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.wcomponent.action.ActionBucketModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerAction;
import se.obmevo.corbit.server.util.ServerActionUtil;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;

public class ServerActionBucket extends ActionBucketModel implements ServerAction {

   private static final long serialVersionUID = 1L;

   /**
    * Entries are handled in list order and the method returns true once the loop ends; a macro
    * parse error or a system store failure stops the loop with a WorkflowRuntimeException.
    */
   @Override
   public boolean executeAction(HandlingModel handler, ItemQueue iq) throws WorkflowRuntimeException, IOException,
         InterruptedException, ParseException, MessagingException, XPathExpressionException, IllegalArgumentException {
      String strKey = null;
      String strValue = null;
      MacroResultContainer mr = null;
      IBucketItem itemValue = null;
      FTFile fileSource = getSourceFile(this, handler, iq.getItem());

      try {
         ServerActionUtil.preHandling(this, handler, iq, fileSource);

         for (BucketModel bucket : getBuckets()) {
            strKey = bucket.getKey();

            try {
               strKey = ServerActionUtil.renderMacro(strKey, handler, iq.getItem());
            } catch (ParseException e) {
               // The assignment above did not happen, so strKey still holds the unrendered key
               // text here.
               log(Level.SEVERE, "Could not parse macro key <b>" + StringUtil.htmlEscape(strKey) + "</b>", e);
               throw new WorkflowRuntimeException(WorkflowRuntimeError.UNKNOWN_ERROR, strKey, e);
            }

            // Checked after rendering, so a key whose macro resolves to blank or whitespace skips
            // its entry before the value is evaluated.
            if (strKey.isBlank()) {
               continue;
            }

            strValue = bucket.getValue();

            try {
               // Unlike the key, the value is rendered into a MacroResultContainer so that a
               // single typed result can be kept below.
               mr = CorbitMacroUtil.renderMacro(strValue, handler, iq.getItem());
            } catch (ParseException e) {
               log(Level.SEVERE,
                     "Could not parse macro value <b>" + StringUtil.htmlEscape(strValue) + "</b> for key <b>"
                           + StringUtil.htmlEscape(strKey) + "</b>", e);
               throw new WorkflowRuntimeException(WorkflowRuntimeError.UNKNOWN_ERROR, strValue, e);
            }

            log(Level.FINER,
                  LogUtil.wrapCollapsible(
                        "Sets " + getBucketType() + " bucket key <b>" + StringUtil.htmlEscape(strKey) + "</b>",
                        "<b>Value</b><br />"
                              + StringUtil.htmlEscape(mr.toStringLimit(0, 100, "... (total length: " + mr.length()
                                    + ")"))));
            // Exactly one macro result keeps its own bucket item type and is stored through
            // copy(). Zero or several results are joined into one BucketString, so plain text plus
            // one macro gives a single string.
            itemValue = mr.results().size() == 1 ? mr.results().get(0).copy()
                  : new BucketString(mr.toString());

            switch (getBucketType()) {
            case STATION:
               handler.getWorkflow().getWorkflowSetupModel().setWorkflowBucket(strKey, itemValue);
               break;
            case OBJECT:
               handler.setStrongBucketValue(strKey, itemValue);
               break;
            case SYSTEM:
               try {
                  // The system store always receives the joined string form, even when a single
                  // typed result was built into itemValue above.
                  CorbitServer.setSystemBucketValue(strKey, new BucketString(mr.toString()));
               } catch (SQLException | TransformerException | IOException e) {
                  log(Level.SEVERE,
                        "Could not set system bucket value <b>"
                              + StringUtil.htmlEscape(mr.toStringLimit(0, 100, "... (total length: " + mr.length() + ")"))
                              + "</b> for key <b>" + StringUtil.htmlEscape(strKey) + "</b>", e);
                  throw new WorkflowRuntimeException(WorkflowRuntimeError.UNKNOWN_ERROR, strKey, e);
               }
               break;
            // Any other bucket type writes nothing, and the entry is passed over without error.
            default:
               // nothing to do in the default case
            }
         }
      } finally {
         ServerActionUtil.postHandling(this, handler, iq, fileSource);
      }
      strKey = null;
      strValue = null;
      mr = null;
      itemValue = null;

      return true;
   }

   private String listHandlerBucket(HandlingModel handler) {
      StringBuffer str = new StringBuffer("<ul>");

      for (String strK : handler.getStrongBucket().keySet()) {
         str.append("<li>").append(strK).append(": ")
               .append(StringUtil.htmlEscape(handler.getStrongBucketValue(strK).toString())).append("</li>");
      }

      str.append("</ul>");

      return str.toString();
   }

}
