/*
 * Binds a server model to a GAMUtil and reports connection checks back into that model. Setting
 * the server property creates a new util and loads the model's config and network code into it. A
 * listener on the model's "LUT" property reloads them whenever that property fires.
 * checkConnection asks the util for the order count and writes connecting, connected or error
 * status to the model. As a thread ID holder, it answers only for the connection thread class.
 */
package se.obmevo.corbit.client.googleAdManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import se.obmevo.ThreadIDHolder;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.googleAdManager.GAMServerModel;
import se.obmevo.corbit.common.googleAdManager.GAMUtil;
import se.obmevo.corbit.common.googleAdManager.IGAMServerDelegate;
import se.obmevo.fx.ConnectionStatus;
import se.obmevo.util.CommonUtil;
import se.obmevo.util.TextUtil;

public class GAMServerBridge implements ThreadIDHolder, IGAMServerDelegate {
	
	/**
	 * This is the value getCurrentThreadID reports for the connection thread class.
	 */
	private volatile int CONNECTION_THREAD_ID = 0;
	private static final String CONNECTION_THREAD_CLASS = "connectionThread";
	private PropertyChangeListener mlistenerModelChange;
	private ObjectProperty<ClientGAMServerModel> mpropServer;
	private GAMServerThread mthrConn;
	private GAMUtil mutil;
	private Logger mlogger;
	private String mstrLogID;

	@Override
	public void GAMThreadDone(int iThreadID) {
	}
	
	/**
	 * The server must be set, or getModel returns null and the first status call throws. If the
	 * util is null, for example after cleanup, doGetOrderCount throws a NullPointerException; the
	 * catch turns that into an ERROR status. An interrupt during either sleep returns silently, so
	 * the status can stay at CONNECTING.
	 */
	public void checkConnection() {
		getModel().setConnectionStatus(ConnectionStatus.CONNECTING.getValue(), TextUtil.get("connecting") + "...", null);

		try {
			Thread.sleep(20);

			try {
				int iOrderCount = getGAMUtil().doGetOrderCount();

				// The order count is passed as the message's single argument, so a count of 12
				// fills the localized text with "12".
				getModel().setConnectionStatus(
						ConnectionStatus.CONNECTED.getValue(),
						TextUtil.get("GAMServerConnectionOk", new String[] {"" + iOrderCount}),
						null);
			}
			catch (Throwable e) {
				CorbitClientUtil.getLogManager().log(Level.WARNING, "Could not login to Google Ad Manager");

				Thread.sleep(50);
				// The exception's localized message goes into the status's last argument as error
				// detail, beside the generic authentication text.
				getModel().setConnectionStatus(
					ConnectionStatus.ERROR.getValue(),
					TextUtil.get("connectionServerErrorAuthentication"),
					e.getLocalizedMessage());
			}
		}
		catch (InterruptedException e) {
		}
	}

	public void cleanup() {
		// After this, getGAMUtil returns null and "LUT" changes are ignored until a new server is
		// set.
		mutil = null;
	}

	public GAMUtil getGAMUtil() {
		return mutil;
	}
	
	@Override
	public int getCurrentThreadID(String strThreadClass) {
		// Any other class name, including null, yields 0.
		if (CONNECTION_THREAD_CLASS.equals(strThreadClass)) {
			return CONNECTION_THREAD_ID;
		}
		
		return 0;
	}
	
	private PropertyChangeListener getListenerModelChange() {
		if (mlistenerModelChange == null) {
			mlistenerModelChange = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// Need to reset the GAM util when model has changed
					if (mutil != null) {
						// The guard above means nothing is reset after cleanup has dropped the
						// util.
						resetUtil();
					}
				}
			};
		}
		
		return mlistenerModelChange;
	}

	public Logger getLogger() {
		if (mlogger == null) {
			// The logger is created once per bridge and keyed by this bridge's log ID. Its last
			// argument is stamped with the creation time as HHmmss.
			mlogger = CorbitClientUtil.getLogManager().getLogger(
				getLogID(),
				"connection test/GAM",
				CommonUtil.getTime("HHmmss") + "-gam");
		}
		
		return mlogger;
	}
	
	public String getLogID() {
		if (mstrLogID == null) {
			// The ID is generated on first use and kept for the bridge's lifetime, so all its log
			// output shares one ID.
			mstrLogID = UUID.randomUUID().toString();
		}
		
		return mstrLogID;
	}
	
	public GAMServerModel getModel() {
		return serverProperty().get();
	}
	
	public ObjectProperty<ClientGAMServerModel> serverProperty() {
		if (mpropServer == null) {
			mpropServer = new SimpleObjectProperty(this, "server");
			mpropServer.addListener(new ChangeListener<ClientGAMServerModel>() {
				
				@Override
				public void changed(ObservableValue<? extends ClientGAMServerModel> observable, ClientGAMServerModel oldServer,
						ClientGAMServerModel newServer) {
					// The old model is detached so its "LUT" changes no longer reset this bridge's
					// util.
					if (oldServer != null) {
						oldServer.removePropertyChangeListener("LUT", getListenerModelChange());
					}
					
					// Each server change discards the old util. A new one is built and loaded
					// before the listener is attached; a null server leaves the util null.
					mutil = null;
					if (newServer != null) {
						mutil = new GAMUtil();
						resetUtil();
						newServer.addPropertyChangeListener("LUT", getListenerModelChange());
					}
				}
			});
		}
		
		return mpropServer;
	}
	
	private void resetUtil() {
		// Callers ensure both server and util are non-null: the property listener sets a util for
		// a non-null server, and the model listener checks the util.
		GAMServerModel mod = serverProperty().get();
		getGAMUtil().setData(mod.getGAMConfig(), mod.getGAMNetworkCode());
	}
}
