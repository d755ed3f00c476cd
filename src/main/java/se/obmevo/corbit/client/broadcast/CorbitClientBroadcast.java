/*
 * Singleton that owns the client's broadcast JMS connection and exposes its status and
 * message-rate figures as JavaFX properties. Setup is a chain of property listeners: setting the
 * connection registers an exception listener and a random client ID, then creates a session and
 * starts the connection; setting the session creates consumers on three topics; setting a consumer
 * attaches its message listener. stopBroadcastListen unwinds the chain by nulling consumers, then
 * session, then connection, and startBroadcastListen launches a ConnectBroadcastTask thread to
 * rebuild it. The message listeners report each processed message to registerNewBroadcast.
 */
package se.obmevo.corbit.client.broadcast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.jms.Connection;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import se.obmevo.corbit.client.CorbitClient;
import se.obmevo.fx.ConnectionStatus;
import se.obmevo.fx.ITaskHolder;

public class CorbitClientBroadcast implements ITaskHolder {
	private ExceptionListener mlistenerConnectionException;
	private static final String CONNECT_KEY = "connect";
	/**
	 * Raised on every start and stop and returned by getCurrentTaskID for the "connect" key, so an
	 * ID given to an earlier task differs from the current one.
	 */
	private int CONNECT_ID = 0;
	private static CorbitClientBroadcast minstance;
	private ObjectProperty<MessageConsumer> mpropConsumerGeneral;
	private ObjectProperty<MessageConsumer> mpropConsumerSetup;
	private ObjectProperty<MessageConsumer> mpropConsumerLive;
	private ObjectProperty<Session> mpropSession;
	private IntegerProperty mpropTotalMessageCount;
	private DoubleProperty mpropMessageLoad;
	private ObjectProperty<ConnectionStatus> mpropConnectionStatus;
	private ObjectProperty<Connection> mpropConnection;
	
	private MessageListenerGeneral mlistenerBroadcastGeneral;
	private MessageListenerSetup mlistenerBroadcastSetup;
	private MessageListenerLive mlistenerBroadcastLive;
				
	/**
	 * Arrival times of the latest broadcasts, at most twelve.
	 */
	private List<Long> mlstHistory;
	
	public ObjectProperty<Connection> connectionProperty() {
		if (mpropConnection == null) {
			mpropConnection = new SimpleObjectProperty<>(this, "connection");
			mpropConnection.addListener((observable, oldValue, newValue) -> {
				if (newValue != null) {
					try {
						newValue.setExceptionListener(getListenerConnectionException());
					} catch (JMSException e1) {
						e1.printStackTrace();
					}
					try {
						// A failure to set the client ID is ignored so the session is still
						// created.
						newValue.setClientID(UUID.randomUUID().toString());
					} catch (Exception e) {
					}
					
					try {
						// The session is set before start, so its listener has created consumers
						// and attached listeners before delivery begins.
						sessionProperty().set(newValue.createSession(false, Session.AUTO_ACKNOWLEDGE));
						newValue.start();
					} catch (JMSException e) {
						e.printStackTrace();
					}
				}
			});
		}
		return mpropConnection;
	}
	
	public ObjectProperty<ConnectionStatus> connectionStatusProperty() {
		if (mpropConnectionStatus == null)
			mpropConnectionStatus = new SimpleObjectProperty<>(this, "connection status", ConnectionStatus.CLOSED);
		return mpropConnectionStatus;
	}
	
	private MessageListenerGeneral getBroadcastListenerGeneral() {
		if (mlistenerBroadcastGeneral == null)
			mlistenerBroadcastGeneral = new MessageListenerGeneral();
		return mlistenerBroadcastGeneral;
	}
	
	private MessageListenerLive getBroadcastListenerLive() {
		if (mlistenerBroadcastLive == null)
			mlistenerBroadcastLive = new MessageListenerLive();
		return mlistenerBroadcastLive;
	}
	
	private MessageListenerSetup getBroadcastListenerSetup() {
		if (mlistenerBroadcastSetup == null)
			mlistenerBroadcastSetup = new MessageListenerSetup();
		return mlistenerBroadcastSetup;
	}
	
	@Override
	public int getCurrentTaskID(String strTaskKey) {
		if (CONNECT_KEY.equals(strTaskKey))
			return CONNECT_ID;
		
		return 0;
	}
	
	/**
	 * Created on first call; the task and all listeners share this one instance.
	 */
	public static CorbitClientBroadcast getInstance() {
		if (minstance == null)
			minstance = new CorbitClientBroadcast();
		return minstance;
	}
	
	private ExceptionListener getListenerConnectionException() {
		if (mlistenerConnectionException == null) {
			mlistenerConnectionException = new ExceptionListener() {
				
				@Override
				public void onException(JMSException e) {
					System.out.println(" <-> BROADCAST EXCEPTION: ");
					e.printStackTrace();
					
					try {
						// Waits five seconds on the notifying thread, then rebuilds the
						// connection; an interrupt during the wait skips the restart.
						Thread.sleep(5000);
						restartConnection();
					} catch (InterruptedException e1) {
					}
				}
			};
		}
		return mlistenerConnectionException;
	}

	private List<Long> getMessageHistory() {
		if (mlstHistory == null)
			mlstHistory = new ArrayList<>();
		return mlstHistory;
	}
	
	public boolean isConnected() {
		if (connectionStatusProperty().get() == ConnectionStatus.CONNECTED)
			return true;
	
		return false;
	}
	
	public void registerNewBroadcast() {
		// add a record
		synchronized (getMessageHistory()) {
			// Trims to the last eleven entries before adding one, so the history grows to twelve
			// and stays there; e.g. twelve entries give iM = 1, one removal, then an add back to
			// twelve.
			int iM = getMessageHistory().size() - 11;
			for (int i = 0; i < iM; i++) 
				getMessageHistory().remove(0);
			
			getMessageHistory().add(System.currentTimeMillis());
		}
		
		// Properties change on the FX thread, while the history is read under its lock because
		// network threads add to it.
		Platform.runLater(() -> {
			totalMessageCountProperty().set(totalMessageCountProperty().get() + 1);
			
			long lDiff;
			int iCount;
			synchronized (getMessageHistory()) {
				lDiff = getMessageHistory().get(getMessageHistory().size() - 1) - getMessageHistory().get(0);
				iCount = getMessageHistory().size();
			}
			
			// Load is entries over the span in seconds; e.g. twelve entries over 3000 ms give 12 /
			// 3000 * 1000 = 4.0 messages/s. The check skips updates while the span is zero, as
			// with a single entry.
			if (lDiff > 0) 
				messageLoadProperty().set(iCount * 1.0 / lDiff * 1000.0);
				
		});
	}

	/**
	 * Stop raises CONNECT_ID once and start raises it again for the new task, which is launched
	 * only if a server is set.
	 */
	public void restartConnection() {
		stopBroadcastListen();
		startBroadcastListen();
	}
	
	private ObjectProperty<Session> sessionProperty() {
		if (mpropSession == null) {
			mpropSession = new SimpleObjectProperty<>(this, "session");
			mpropSession.addListener((observable, oldValue, newValue) -> {
				// Change listeners fire only on an actual change, so oldValue is non-null whenever
				// the new value is null.
				if (newValue == null) {
					setConnectionStatus(ConnectionStatus.CLOSED);
					try {
						oldValue.close();
					} catch (JMSException e) {
					}
				} else {
					try {
						// Each topic gets its own consumer; a failure on one is printed and the
						// others are still tried.
						messageConsumerGeneralProperty().set(newValue.createConsumer(newValue.createTopic("topic.general")));
					} catch (JMSException e) {
						e.printStackTrace();
					}
					try {
						messageConsumerLive().set(newValue.createConsumer(newValue.createTopic("topic.live")));
					} catch (JMSException e) {
						e.printStackTrace();
					}
					try {
						messageConsumerSetup().set(newValue.createConsumer(newValue.createTopic("topic.setup")));
					} catch (JMSException e) {
						e.printStackTrace();
					}
				}
			});
		}
		return mpropSession;
		
	}

	/**
	 * Applied later on the FX thread, so isConnected may read the old status meanwhile.
	 */
	public void setConnectionStatus(ConnectionStatus status) {
		Platform.runLater(() -> { connectionStatusProperty().set(status); });
	}

	
	private void startBroadcastListen() {
		if (CorbitClient.serverProperty().isNotNull().get()) {
			System.out.println("Connects to broadcast");

			Thread thr = new Thread(new ConnectBroadcastTask(this, ++CONNECT_ID, CONNECT_KEY));
			// A daemon thread, so a pending connect loop does not keep the JVM alive.
			thr.setDaemon(true);
			thr.start();
		}
		
	}
	
	public void stopBroadcastListen() {
		System.out.println("Disconnects from broadcast");
		CONNECT_ID++;
		messageConsumerGeneralProperty().set(null);
		messageConsumerLive().set(null);
		messageConsumerSetup().set(null);
		
		// Consumers are nulled, and so closed, before the session and connection they belong to.
		sessionProperty().set(null);
		
		// Read before nulling so the connection can still be closed; the connection listener does
		// nothing on null.
		Connection connection = connectionProperty().get();
		connectionProperty().set(null);
		if (connection != null) {
			try {
				connection.close();
			} catch (JMSException e) {
			}
		}
	}
	
	public IntegerProperty totalMessageCountProperty() {
		if (mpropTotalMessageCount == null) {
			mpropTotalMessageCount = new SimpleIntegerProperty(this, "total message count", 0);
			mpropTotalMessageCount.addListener((observable, oldValue, newValue) -> {
			});
		}
		return mpropTotalMessageCount;
	}
	
	/**
	 * The three listeners are created once and reused across reconnects, so their seen-ID tickets
	 * and counters carry over.
	 */
	private ObjectProperty<MessageConsumer> messageConsumerGeneralProperty() {
		if (mpropConsumerGeneral == null) {
			mpropConsumerGeneral = new SimpleObjectProperty<>(this, "General Consumer");
			mpropConsumerGeneral.addListener((observable, oldValue, newValue) -> {
				if (newValue == null) {
					try {
						oldValue.close();
					} catch (JMSException e) {
						e.printStackTrace();
					}
				} else {
					try {
						newValue.setMessageListener(getBroadcastListenerGeneral());
					} catch (JMSException e) {
						e.printStackTrace();
					}
				}
			});
		}
		return mpropConsumerGeneral;
	}

	private ObjectProperty<MessageConsumer> messageConsumerLive() {
		if (mpropConsumerLive == null) {
			mpropConsumerLive = new SimpleObjectProperty<>(this, "Live Consumer");
			mpropConsumerLive.addListener((observable, oldValue, newValue) -> {
				if (newValue == null) {
					try {
						oldValue.close();
					} catch (JMSException e) {
						e.printStackTrace();
					}
				} else {
					try {
						newValue.setMessageListener(getBroadcastListenerLive());
					} catch (JMSException e) {
						e.printStackTrace();
					}
				}
			});
		}
		return mpropConsumerLive;
	}
		
	private ObjectProperty<MessageConsumer> messageConsumerSetup() {
		if (mpropConsumerSetup == null) {
			mpropConsumerSetup = new SimpleObjectProperty<>(this, "Setup Consumer");
			mpropConsumerSetup.addListener((observable, oldValue, newValue) -> {
				if (newValue == null) {
					try {
						oldValue.close();
					} catch (JMSException e) {
						e.printStackTrace();
					}
				} else {
					try {
						newValue.setMessageListener(getBroadcastListenerSetup());
					} catch (JMSException e) {
						e.printStackTrace();
					}
				}
			});
		}
		return mpropConsumerSetup;
	}
	
	public DoubleProperty messageLoadProperty() {
		if (mpropMessageLoad == null)
			mpropMessageLoad = new SimpleDoubleProperty(this, "message load", 0);
		return mpropMessageLoad;
	}
	
}
