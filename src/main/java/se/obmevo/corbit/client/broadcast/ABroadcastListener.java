/*
 * Receives JMS messages, drops repeats by their "Corbit.message.uuid" property, and hands each new
 * one to the subclass's onMessageImpl on the JavaFX application thread. Seen IDs are kept as
 * timestamped tickets in a lazily created list, and every onMessage call prunes tickets older than
 * ten seconds, so a repeat is only caught within that window. Messages without the property are
 * always passed on. After processing, the shared CorbitClientBroadcast is told to count the
 * message for its rate figures.
 */
package se.obmevo.corbit.client.broadcast;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javafx.application.Platform;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

import se.obmevo.util.LogUtil;

public abstract class ABroadcastListener implements MessageListener {
	private int miReceivedCount = 0;
	private long mlStart = System.currentTimeMillis();
	private List<BroadcastTicket> mlstTicket;
	
	public ABroadcastListener() {
	}
	
	/**
	 * Records an ID as seen and counts it at once, unlike onMessage, which counts only after
	 * processing.
	 */
	protected void addTicket(String strID) {
		synchronized (getReceivedTickets()) {
			getReceivedTickets().add(new BroadcastTicket(System.currentTimeMillis(), strID));
		}
		CorbitClientBroadcast.getInstance().registerNewBroadcast();
	}

	/**
	 * Relies on tickets being in time order, which adding with the current time gives, so it
	 * removes from the front until the first ticket younger than ten seconds; e.g. at 20000 ms
	 * with tickets at 5000, 9000 and 12000, the limit is 10000, the first two go and the loop
	 * stops at 12000.
	 */
	protected void cleanupTickets() {
		BroadcastTicket ticket = null;
		long lNow = System.currentTimeMillis();
		long lLimit = lNow - (10 * 1000);
		
		synchronized (getReceivedTickets()) {
			int i = 0, iM = getReceivedTickets().size();
			
			for (; i < iM; i++) {
				ticket = getReceivedTickets().get(i);
				if (ticket.getTime() > lLimit) 
					break;
				// Stepping i and iM back after removing makes the next pass read index 0 again.
				getReceivedTickets().remove(i);
				i--;
				iM--;
			}
		}
		ticket = null;

	}
	
	/**
	 * Synchronized lazy creation so concurrent first calls get the same list, which every other
	 * method then uses as its lock.
	 */
	protected synchronized List<BroadcastTicket> getReceivedTickets() {
		if (mlstTicket == null)
			mlstTicket = new ArrayList<>();
		return mlstTicket;

	}

	protected boolean hasReceived(String strID) {
		boolean fReceived = false;
		synchronized (getReceivedTickets()) {
			for (BroadcastTicket ticket : getReceivedTickets()) {
				if (ticket.getID().equals(strID)) {
					fReceived = true;
					break;
				}
			}
		
		}
		return fReceived;

	}
	
	@Override
	public final void onMessage(Message message) {
		String strUID = null;
		
		miReceivedCount++;
		if ((miReceivedCount % 100) == 0) {
			// 10000000 over elapsed ms, then over 100.0, is 100 messages times 1000 ms over
			// elapsed, to two decimals; e.g. 2000 ms gives 5000 then 50.0 messages/s, and Math.max
			// keeps the divisor at least 1.
			System.out.println(this.getClass().getName()+ " has received "+ miReceivedCount + " broadcast messages ("+ (10000000 / Math.max(1, System.currentTimeMillis() - mlStart) / 100.0)+ " messages/s)");
			mlStart = System.currentTimeMillis();
		}
		
		try {
			strUID = message.getStringProperty("Corbit.message.uuid");
		} catch (JMSException e) {
		}
		
		// A message without an ID skips the duplicate check entirely.
		if ((strUID == null) || (hasReceived(strUID) == false)) {
			// A final copy for the lambda, since strUID is reassigned below.
			String strUID2 = strUID;
			// Recorded before processing, even when later unrecognized, so a repeat is caught at once.
			if (strUID != null)
				synchronized (getReceivedTickets()) {
					getReceivedTickets().add(new BroadcastTicket(System.currentTimeMillis(), strUID));
				}
			// A JMSException from the subclass is logged here, not rethrown; an unrecognized
			// message is still counted.
			Platform.runLater(() -> {
				try {
					if (onMessageImpl(message) == false) 
						LogUtil.log(Level.WARNING, new Object[] {"Broadcast with UUID ", strUID2, " was unrecognized"});
					CorbitClientBroadcast.getInstance().registerNewBroadcast();
				} catch (JMSException e) {
					LogUtil.log(Level.WARNING, new Object[] {"Broadcast with UUID ", strUID2, " could not be handled: ", e});
				}
			});
		}
		
		// Runs for every message, duplicates included.
		cleanupTickets();
		strUID = null;
		
	}
	
	
	/**
	 * Return false to have the message logged as unrecognized.
	 */
	protected abstract boolean onMessageImpl(Message message) throws JMSException; 
	
}
