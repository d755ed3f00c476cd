/*
 * Handles messages from the live topic and applies them to the client's live workflow manager.
 * Event and handler XML are parsed from message properties before dispatching on the "type"
 * property; item messages carry a whole workflow model in "modelXML" and replace or remove it,
 * while object messages act on the handler. Changes and completions are applied only to workflows
 * the manager already holds.
 */
package se.obmevo.corbit.client.broadcast;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import se.obmevo.corbit.client.ClientLiveWorkflowModel;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.HandlingEvent;
import se.obmevo.corbit.common.HandlingTransferModel;
import se.obmevo.corbit.common.LiveWorkflowModel;
import se.obmevo.util.StringUtil;

public class MessageListenerLive extends ABroadcastListener {

	public MessageListenerLive() {
	}

	private void handleUpdate(TextMessage message) throws IOException, JMSException {	
		String strType = message.getStringProperty("type");
        LiveWorkflowModel workflow = null;
		HandlingTransferModel handler = new HandlingTransferModel();
        HandlingEvent evt = new HandlingEvent();
        String strEventXML = message.getStringProperty("event");
		
        // A missing or blank property leaves the event or handler as a fresh default object.
        if ((strEventXML != null) && (strEventXML.isBlank() == false)) 
        	evt.setXML(StringUtil.getXMLRootElement(strEventXML));

        String strHandlerXML = message.getStringProperty("handler");
        if ((strHandlerXML != null) && (strHandlerXML.isBlank() == false)) 
        	handler.setXML(StringUtil.getXMLRootElement(strHandlerXML));
		
		// A missing type throws NullPointerException here; onMessageImpl catches only IOException,
		// and the caller's lambda only JMSException.
		switch (strType) {
			// update with new object
			case "item.added" :
			case "item.modified" :
				// Added and modified items share one path, as change takes the whole parsed model.
				workflow = new ClientLiveWorkflowModel();
				workflow.setXML(StringUtil.getXMLRootElement(message.getStringProperty("modelXML")));
				CorbitClientUtil.getLiveWorkflowManager().change(workflow);
				break;
			case "objectRemoved" :
				CorbitClientUtil.getLiveWorkflowManager().workflowHandlerRemoved(handler);
				break;
			case "objectChange" : 
			case "objectDone" : 
				// only for workflows that are known here
				if (CorbitClientUtil.getLiveWorkflowManager().getModelWithVCID(handler.getWorkflowVCID()) != null)
					CorbitClientUtil.getLiveWorkflowManager().workflowHandlerChange(handler);
				break;
			case "item.removed" :
				workflow = new ClientLiveWorkflowModel();
				workflow.setXML(StringUtil.getXMLRootElement(message.getStringProperty("modelXML")));
				CorbitClientUtil.getLiveWorkflowManager().remove(workflow);
				break;
			default:
				System.out.println("Unrecognized station message: " + strType);
				break;
		};

	}

	@Override
	public boolean onMessageImpl(Message message) throws JMSException {
		boolean fHandled = false;
		if (message instanceof TextMessage) {
			try {
				handleUpdate((TextMessage)message);
				fHandled = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return fHandled;
	}

}
