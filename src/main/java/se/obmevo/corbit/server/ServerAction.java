/*
 * Contract for a server workflow action: executeAction runs it with a handling model and item
 * queue and returns a boolean result, while getClassID and getVIID give its identifiers.
 */
package se.obmevo.corbit.server;

import java.io.IOException;
import java.text.ParseException;

import javax.mail.MessagingException;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;

public interface ServerAction {
	public boolean executeAction(HandlingModel handler, ItemQueue iq) throws WorkflowRuntimeException, IOException, InterruptedException, ParseException, MessagingException, XPathExpressionException, IllegalArgumentException;

	String getClassID();
	
	String getVIID();
}
