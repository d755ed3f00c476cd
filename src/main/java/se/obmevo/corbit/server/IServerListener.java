/*
 * Callbacks that receive a CorbitServer when its uptime or its state changes.
 */
package se.obmevo.corbit.server;

import java.util.EventListener;

public interface IServerListener extends EventListener {
	public void serverUptimeChange(CorbitServer server);
	public void serverStateChanged(CorbitServer server);
}
