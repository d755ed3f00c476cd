/*
 * Adapts the character converter action model to the ServerAction interface so the server can run
 * it as a workflow step.
 */
package se.obmevo.corbit.server.wc.action;

import java.io.IOException;
import java.text.ParseException;

import javax.mail.MessagingException;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.wcomponent.action.ActionCharConverterModel;
import se.obmevo.corbit.server.ServerAction;

public class ServerActionCharConverter extends ActionCharConverterModel implements ServerAction {

   private static final long serialVersionUID = 1L;

   /**
    * Never returns: each call throws java.lang.Error. That is unchecked and not a
    * WorkflowRuntimeException, so code catching only the declared exceptions does not handle it.
    */
   @Override
   public boolean executeAction(HandlingModel model, ItemQueue queue) throws WorkflowRuntimeException, IOException,
         InterruptedException, ParseException, MessagingException, XPathExpressionException, IllegalArgumentException {
      throw new Error("Unresolved compilation problem: \n\tThe type ServerActionCharConverter must implement the inherited abstract method ServerAction.executeAction(HandlingModel, ItemQueue)\n");
   }

}
