/*
 * Applies user-change broadcasts from JMS text messages to the client's user manager, building a
 * CorbitUserModel from the "modelXML" property.
 */
package se.obmevo.corbit.client.broadcast;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.CorbitUserModel;
import se.obmevo.util.StringUtil;

public class MessageListenerUser extends ABroadcastListener {
	
	private void handleUpdate(TextMessage message) throws IOException, JMSException{
		CorbitUserModel data = new CorbitUserModel();
		String strType = message
				.getStringProperty("type");
		// The XML is parsed before "type" is checked, so a parse failure aborts even messages
		// whose type would not be applied.
		data.setXML(StringUtil.getXMLRootElement(message
				.getStringProperty("modelXML")));

		switch (strType) {
		case "item.added":
		case "item.modified":
			CorbitClientUtil.getUserManager().change(data);
			break;
		case "item.removed":
			CorbitClientUtil.getUserManager().remove(data);
			break;
		default:
			// Unknown type values are printed and ignored; onMessageImpl still returns true for
			// them.
			System.out.println("Unrecognized user message: " + strType);
		}
	}
	
	@Override
	public boolean onMessageImpl(Message message) throws JMSException {
		boolean fHandled = false;
		
		if (message instanceof TextMessage) {
			try {
				handleUpdate((TextMessage) message);
				fHandled = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return fHandled;
	}

}
