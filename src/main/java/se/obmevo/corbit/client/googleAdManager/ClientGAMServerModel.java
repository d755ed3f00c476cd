/*
 * Client side of a GAM server model that checks the connection through a GAMServerBridge. It
 * creates the bridge lazily and links it back to this server.
 */
package se.obmevo.corbit.client.googleAdManager;

import se.obmevo.corbit.common.googleAdManager.GAMServerModel;

public class ClientGAMServerModel extends GAMServerModel {

	private static final long serialVersionUID = 1L;
	private transient GAMServerBridge mbridge;

	protected void checkConnectionImpl() {
		getBridge().checkConnection();
	}

	public GAMServerBridge getBridge() {
		if (mbridge == null) {
			mbridge = new GAMServerBridge();
			// The bridge is pointed at this server before it is returned, so checkConnection has a
			// server to work with.
			mbridge.serverProperty().set(this);
		}
		return mbridge;
	}

}
