/*
 * Checks whether the server of the task's ServerLocation holder answers to the location's user
 * name and password, and stores the server's response on that location. The holder given to the
 * constructor is cast to ServerLocation, so it must be one.
 */
package se.obmevo.corbit.client;

import se.obmevo.fx.ABTask;
import se.obmevo.fx.ConnectionStatus;

public class CheckServerConnectionTask extends ABTask<Void> {

	public CheckServerConnectionTask(ServerLocation connector, int iID, String strKey, long lInitialDelay) {
		super(connector, iID, strKey, lInitialDelay);
	}
	
	private ServerLocation getServerLocation() {
		return (ServerLocation) getHolder();
	}

	@Override
	protected Void callImpl() throws Exception {
		doCheck();
		
		return null;
	}
	
	protected void doCheck() {
		ServerBridge bridge = new ServerBridge();
		
		String strServer = null;
		CorbitServerResponse response = null;
		
		// A location already connected keeps that status during the recheck instead of showing
		// connecting.
		if (!getServerLocation().getConnectionStatus().equals(ConnectionStatus.CONNECTED.getValue())) {
			getServerLocation().setConnectionStatus(ConnectionStatus.CONNECTING.getValue(), "", "");
		}
		strServer = getServerLocation().getServer();
		bridge.setServlet(strServer);
		response = bridge.doCheckServerConnection(getServerLocation().getUserName(), getServerLocation().getPassword());
		getServerLocation().setServerResponse(response);
	}
	
}
