/*
 * Background loop that keeps trying to open a topic connection to the broadcast server until the
 * shared CorbitClientBroadcast reports CONNECTED. Each pass tries the primary address, falls back
 * to the backup on any failure, and sets the status as it goes. The created connection is handed
 * to the shared connection property, whose listener builds the session and consumers. An interrupt
 * during a sleep ends the loop.
 */
package se.obmevo.corbit.client.broadcast;

import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;

import se.obmevo.corbit.client.CorbitClient;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.fx.ABTask;
import se.obmevo.fx.ConnectionStatus;

public class ConnectBroadcastTask extends ABTask<Void> {
	
	public ConnectBroadcastTask(CorbitClientBroadcast broadcast, int iID, String strKey) {
		super(broadcast, iID, strKey, 0);
	}
	
	@Override
	protected Void callImpl() throws Exception {
		String strServer = null;
		
		try {
			// isConnected reads a status that setConnectionStatus applies later on the FX thread,
			// so it can lag just behind a success.
			while (CorbitClientBroadcast.getInstance().isConnected() == false) {
				// sleep comes from ABTask; its InterruptedException is caught by the outer try and
				// ends the task.
				sleep(100);
				
				CorbitClientBroadcast.getInstance().setConnectionStatus(ConnectionStatus.CONNECTING);
				try {
					strServer = CorbitClientUtil.broadcastServerProperty().get();
					CorbitClient.debug("Trying to connect to broadcast host: " + strServer);
					// An empty primary address throws, so the backup is tried in that case.
					if ((strServer != null) && (strServer.length() > 0)) {
						setupListeners(strServer);
						CorbitClientBroadcast.getInstance().setConnectionStatus(ConnectionStatus.CONNECTED);
					} else {
						throw new Exception("No primary broadcast host configured");
					}
				} catch (Exception e) {
					CorbitClient.debug("Could not connect to broadcast host: " + strServer, e);
					CorbitClientBroadcast.getInstance().setConnectionStatus(ConnectionStatus.ERROR);
					try {
						strServer = CorbitClientUtil.broadcastServerBackupProperty().get();
						CorbitClient.debug("Trying to connect to backup broadcast host: " + strServer);
						// An empty backup leaves the status at ERROR, and the loop retries after
						// the 1500 ms pause.
						if ((strServer != null) && (strServer.length() > 0)) {
							setupListeners(strServer);
							CorbitClientBroadcast.getInstance().setConnectionStatus(ConnectionStatus.CONNECTED);
						}
					} catch (Exception e2) {
						CorbitClient.debug("Could not connect to backup broadcast host: " + strServer, e2);
						CorbitClientBroadcast.getInstance().setConnectionStatus(ConnectionStatus.ERROR);
					}
				}
				
				// let some time pass
				if (CorbitClientBroadcast.getInstance().isConnected() == false) 
					sleep(1500);
				
			}
		} catch (InterruptedException e) {
			// interrupted, stop trying
		}
		
		strServer = null;
		
		return null;
	}
	
	private void setupListeners(String strServer) throws JMSException {
		ActiveMQConnectionFactory connectionFactory = null;
		
		// The server string is used as the broker URL; only the connection is kept, not the
		// factory.
		connectionFactory = new ActiveMQConnectionFactory(strServer);
		// this will set the shared connection
		CorbitClientBroadcast.getInstance().connectionProperty().set(connectionFactory.createTopicConnection());

		connectionFactory = null;
	}
	
}
