/*
 * Broadcast service on the shared service lifecycle: it supplies fixed name and log settings,
 * builds a CorbitBroadcastServerThread, and hands every messaging call to that thread.
 */
package se.obmevo.corbit.server.service;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

public class CorbitBroadcastServer extends ACorbitService {

	public static final String SERVICE_NAME = "Broadcast Service";
	public static final String LOG_ID = "CorbitBroadcastServer";
	public static final String LOG_FOLDER = "service/broadcast";
	public static final String LOG_FILE_NAME = "BroadcastServer";

	protected ACorbitServiceThread createThread() {

		return new CorbitBroadcastServerThread(this);
	}

	/**
	 * The message comes from the thread's TCP session and is tagged with a "type" string property.
	 */
	public TextMessage createMessage(String strType) throws JMSException {

		TextMessage msg = getThread().getSessionTcp().createTextMessage();

		msg.setStringProperty("type", strType);

		return msg;
	}

	public String getHost() {

		return getThread().getBroadcastHost();
	}

	public String getLogFileName() {

		return LOG_FILE_NAME;
	}

	public String getLogFolder() {

		return LOG_FOLDER;
	}

	public String getLogID() {

		return LOG_ID;
	}

	public int getPortTcp() {

		return getThread().getBroadcastPortTcp();
	}

	public String getServiceName() {

		return SERVICE_NAME;
	}

	/**
	 * The cast holds because createThread only builds CorbitBroadcastServerThread.
	 */
	public CorbitBroadcastServerThread getThread() {

		return (CorbitBroadcastServerThread) super.getThread();
	}

	public void send(Message msg, String strTopic) throws JMSException {

		getThread().send(msg, strTopic);
	}

	/**
	 * Nothing to release here; stop has already interrupted the thread before calling this.
	 */
	protected void threadClosing(ACorbitServiceThread thr) {

	}
}
