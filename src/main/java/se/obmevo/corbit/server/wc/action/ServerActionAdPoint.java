/*
 * Gives the ad point action model the executeAction entry point that the workflow calls through
 * the ServerAction interface, with the handling model and the current item queue entry. This class
 * holds no state of its own beyond the inherited model.
 */
package se.obmevo.corbit.server.wc.action;

import java.io.IOException;
import java.text.ParseException;

import javax.mail.MessagingException;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.wcomponent.action.ActionAdPointModel;
import se.obmevo.corbit.server.ServerAction;

/**
 * The server action ad point.
 *
 */
public class ServerActionAdPoint extends ActionAdPointModel implements ServerAction {

    /**
     * @see {@linkplain Serializable}. tag for serializable objects. Must be updated if class chages.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Declares the same checked exceptions as the backup action's executeAction.
     */
    @Override
    public boolean executeAction(HandlingModel handler, ItemQueue iq) throws WorkflowRuntimeException,
            IOException, InterruptedException, ParseException, MessagingException,
            XPathExpressionException, IllegalArgumentException {
        throw new Error("Unresolved compilation problem: \n\tThe type ServerActionAdPoint must implement the inherited abstract method ServerAction.executeAction(HandlingModel, ItemQueue)\n");
    }

}
