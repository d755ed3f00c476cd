/*
 * Client-side cargo server model that creates a bridge pointing back at itself and sends
 * connection checks through it.
 */
package se.obmevo.corbit.client.cargo;

import se.obmevo.corbit.common.cargo.CargoServerModel;

public class ClientCargoServerModel extends CargoServerModel {

	private static final long serialVersionUID = 1L;
	/**
	 * `transient`, so after deserialization the field is null and `getBridge` creates a new
	 * bridge.
	 */
	private transient CargoServerBridge mbridge;

	protected void checkConnectionImpl() {
		getBridge().checkConnection();
	}

	public CargoServerBridge getBridge() {
		if (mbridge == null) {
			mbridge = new CargoServerBridge();
			mbridge.serverProperty().set(this);
		}
		return mbridge;
	}

}
