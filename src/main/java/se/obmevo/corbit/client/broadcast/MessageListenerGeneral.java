/*
 * Handles messages from the general topic, dispatching on the "type" string property to a license
 * update, a server property update or a server info update. Each handler reads its values from
 * string properties of the message, not from its body, and passes them to the client's shared
 * license property or configuration manager.
 */
package se.obmevo.corbit.client.broadcast;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.LicenseInformation;
import se.obmevo.corbit.client.manager.ClientServerConfigurationManager;

public class MessageListenerGeneral extends ABroadcastListener {
	
	public MessageListenerGeneral() {
	}

	private void doLicenseChange(TextMessage message) throws JMSException {
		CorbitClientUtil.licenseProperty().set(new LicenseInformation(message.getStringProperty("license.type"), message.getStringProperty("license.holder"), message.getStringProperty("license.demoEndTime")));
	}
	
	private void doServerInfoSet(TextMessage message) throws JMSException {
		ClientServerConfigurationManager.infoSet(message.getStringProperty("property.key"), message.getStringProperty("property.oldValue"), message.getStringProperty("property.newValue"));
	}
	
	private void doServerPropertySet(TextMessage message) throws JMSException {
		ClientServerConfigurationManager.propertySet(message.getStringProperty("property.key"), message.getStringProperty("property.oldValue"), message.getStringProperty("property.newValue"), message.getStringProperty("property.defaultValue"));
	}
		
	private void handleUpdate(TextMessage message) throws JMSException {		
		String strType = message.getStringProperty("type");
		
		// A missing type makes this switch throw NullPointerException, which onMessageImpl
		// catches, so the message is reported as unrecognized; an unknown type is only printed and
		// still counts as handled.
		switch (strType) {
			case "licenseChange" :
				doLicenseChange(message);
				break;
			case "serverPropertySet":
				doServerPropertySet(message);
				break;
			case "serverInfoSet":
				doServerInfoSet(message);
				break;
			default:
				System.out.println("Unrecognized general message: " + strType);
				break;
		};
		
	}

	@Override
	public boolean onMessageImpl(Message message) throws JMSException {
		boolean fHandled = false;
		// Non-text messages return false and are logged as unrecognized by the caller.
		if (message instanceof TextMessage) {
			try {
				handleUpdate((TextMessage)message);
				fHandled = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return fHandled;
	}
	
}
