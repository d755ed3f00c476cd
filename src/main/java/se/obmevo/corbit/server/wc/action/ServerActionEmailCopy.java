/*
 * Binds the email-copy action model to the server action interface. Every call to executeAction
 * ends by throwing a java.lang.Error with a fixed message, so the method never returns a value and
 * never reads the handler or the queue.
 */
package se.obmevo.corbit.server.wc.action;

import java.io.IOException;
import java.text.ParseException;

import javax.mail.MessagingException;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.wcomponent.action.ActionEmailCopyModel;
import se.obmevo.corbit.server.ServerAction;

public class ServerActionEmailCopy
extends ActionEmailCopyModel
implements ServerAction
{

	private static final long serialVersionUID = 1L;

	public ServerActionEmailCopy() { }

	/* (non-Javadoc)
	 * @see ServerAction#executeAction(HandlingModel, ItemQueue)
	 */
	public boolean executeAction(HandlingModel handler, ItemQueue iq)
	throws
		WorkflowRuntimeException,
		IOException, InterruptedException, ParseException, MessagingException,
		XPathExpressionException, IllegalArgumentException
	{
		// Error is unchecked and not among the declared exceptions, so it passes through any
		// caller that catches only those.
		throw new Error( "Unresolved compilation problem: \n\tThe type ServerActionEmailCopy must implement the inherited abstract method ServerAction.executeAction(HandlingModel, ItemQueue)\n" );
	}

}
