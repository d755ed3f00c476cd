/*
 * Runs a Cargo server connection check on a worker thread and reports progress by writing
 * connection status into the CargoServerModel. For PING, it first probes the host and port with a
 * 5 second limit. It then logs in and copies job statuses, file statuses, profiles and metadata
 * into the bridge's lists. Finally it logs out. The bridge's checking flag is cleared on the FX
 * thread, and the thread always reports back through cargoThreadDone when a delegate exists.
 */
package se.obmevo.corbit.client.cargo;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import se.obmevo.LThread;
import se.obmevo.ThreadIDHolder;
import se.obmevo.cargo.system.MetadataModel;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.cargo.CargoServerModel;
import se.obmevo.corbit.common.cargo.ICargoServerDelegate;
import se.obmevo.fx.ConnectionStatus;
import se.obmevo.util.CommonUtil;
import se.obmevo.util.TextUtil;

public class CargoServerThread extends LThread{

	
	
	public CargoServerThread(int iID, ThreadIDHolder holder, ICargoServerDelegate delegate, CargoServerModel datasource, String strThreadKey, CargoBridgeMethod method) {
		// The thread's display name is built from the server address at construction time. A later
		// change to the model's address does not rename the thread.
		super(iID, holder, strThreadKey, "Cargo Server "+datasource.getCargoServerAddress()+" - "+" test connection");
		
		this.mdatasource = datasource;
		this.mdelegate = delegate;
		this.mmethod = method;
	}
	
	
	
	/**
	 * An empty address skips all network work and marks the status CLOSED. Otherwise each stage
	 * moves the status forward: CONNECTING while probing and logging in, then CONNECTED or ERROR.
	 */
	private void doPing() {
		boolean fLogout = false;
		if(!getCargoServerAddress().isEmpty()) {
			try {
				sleepAndCheck(200);
				setConnectionStatus(ConnectionStatus.CONNECTING, TextUtil.get("connectionStartedAtServerAndPort", getCargoServerAddress(), ""+getCargoServerPort()), null);
				sleepAndCheck(10);
				if(CommonUtil.isConnectionOk(getCargoServerAddress(), getCargoServerPort(), 5000)) {
					setConnectionStatus(ConnectionStatus.CONNECTING, TextUtil.get("connectionServerOkCheckingUser"), null);
					
					ByteArrayOutputStream streamDebug = new ByteArrayOutputStream();
					try {
						if(getDelegate().getCargoUtil().doLogin(getCargoUser(), getCargoPassword())) {
							fLogout = true;
							sleepAndCheck(10);
							getDelegate().jobStatuses().setAll(getDelegate().getCargoUtil().getJobStatuses());
							getDelegate().fileStatuses().setAll(getDelegate().getCargoUtil().getFileStatuses());
							getDelegate().profiles().setAll(getDelegate().getCargoUtil().getProfiles());
							sleepAndCheck(10);
							List<MetadataModel> lstMeta = getDelegate().getCargoUtil().getMetadata();
							ObservableList<MetadataModel> lstMetaFile = FXCollections.observableArrayList();
							ObservableList<MetadataModel> lstMetaJob = FXCollections.observableArrayList();
							// One metadata entry can land in both lists when it is marked as both
							// job and file metadata. An entry marked as neither is dropped.
							lstMeta.forEach(meta -> {
								if(meta.isJobMeta()) {
									lstMetaJob.add(meta);
								}
								if(meta.isFileMeta()) {
									lstMetaFile.add(meta);
								}
							});

							getDelegate().fileMetadata().setAll(lstMetaFile);
							getDelegate().jobMetadata().setAll(lstMetaJob);

							// Logout is attempted after any login that succeeded, whether or not
							// its data loaded.
							fLogout = true;

							setConnectionStatus(ConnectionStatus.CONNECTED, TextUtil.get("connectionServerConnected", getCargoServerAddress()), null);
						
						}
						else {
							setConnectionStatus(ConnectionStatus.ERROR, TextUtil.get("connectionServerError", getCargoServerAddress(), ""+getCargoServerPort()), null);
						}
				
					}
					catch (Exception e) {
						CorbitClientUtil.getLogManager().log(Level.WARNING, "Could not login to Cargo", e);
						sleepAndCheck(50);
						setConnectionStatus(ConnectionStatus.ERROR, TextUtil.get("connectionServerErrorAuthentication"), e.getLocalizedMessage());
					}
					finally {

						// This finally block runs whether the login succeeded, was rejected or
						// threw. The checking flag is set on the FX thread because this code runs
						// on the worker thread.
						if(getDelegate() instanceof CargoServerBridge)
							Platform.runLater(() -> getDelegate().checkingConnectionProperty().set(false));

						if(fLogout) {
							try {
								getDelegate().getCargoUtil().doLogoutAsync();
							}
							catch (Exception e) {
								CorbitClientUtil.getLogManager().log(Level.WARNING, "Could not logout from Cargo", e);
							}
						}
						
						
						if(streamDebug != null) {
							try {
								String str = streamDebug.toString("UTF-8");
								if(str != null && !str.isEmpty()) {
									System.out.println("Cargo transaction log\n"+str);
								}
							}
							catch (UnsupportedEncodingException e) {
							}
							try {
								streamDebug.close();
							}
							catch (Exception e) {
							}
						}
						
					}
				}
				else {
					setConnectionStatus(ConnectionStatus.ERROR, TextUtil.get("connectionServerError", getCargoServerAddress(), ""+getCargoServerPort()), null);
				}
			}
			catch (InterruptedException e) {
				// the check was cancelled; nothing to report
			}
			catch (Exception e) {
				// This catch handles failures outside the login block, for example during the port
				// probe. The inner finally never ran in that case, so the checking flag must be
				// cleared here as well.
				if(getDelegate() instanceof CargoServerBridge)
					Platform.runLater(() -> getDelegate().checkingConnectionProperty().set(false));
				setConnectionStatus(ConnectionStatus.ERROR, TextUtil.get("connectionServerError", getCargoServerAddress(), ""+getCargoServerPort()), e.getLocalizedMessage());
			}

		}
		else {
			setConnectionStatus(ConnectionStatus.CLOSED, "", null);
		}
		
		// This is reached on every path that returns normally, including the empty-address case,
		// so the delegate learns that this thread ID has finished.
		if(getDelegate() != null)
			getDelegate().cargoThreadDone(getLocalThreadID());
		
	}
	
	
	public String getCargoPassword() {
		// The getters below read from the data source. When there is no data source they return ""
		// for text, or -1 for the port, so status messages still format.
		return getDataSource() == null ? "" : getDataSource().getCargoPassword();
	}
	
	
	public String getCargoScheme() {
		return getDataSource() == null ? "" : getDataSource().getCargoScheme();
	}
	
	public String getCargoServerAddress() {
		return getDataSource() == null ? "" : getDataSource().getCargoServerAddress();
	}
	
	public int getCargoServerPort() {
		return getDataSource() == null ? -1 : getDataSource().getCargoServerPort();
	}
	
	
	public String getCargoUser() {
		return getDataSource() == null ? "" : getDataSource().getCargoUser();
	}

	
	
	public CargoServerModel getDataSource() {
		return mdatasource;
	}


	/**
	 * The stored delegate is typed as the interface and cast to CargoServerBridge when read.
	 */
	public CargoServerBridge getDelegate() {
		return (CargoServerBridge)mdelegate;
	}

	
	public CargoBridgeMethod getMethod() {
		return mmethod;
	}





	public void runImpl() {
		// Only PING does any work; any other method ends the thread immediately.
		switch (getMethod()) {
			case PING:
				doPing();
				break;

			default:
				break;
		}
	}
	
	
	private void setConnectionStatus(ConnectionStatus status, String strStatus, String strTooltip) {
		// Converts the enum to its stored value before writing it to the model. Without a data
		// source the status update is silently dropped.
		if(getDataSource() != null)
			getDataSource().setConnectionStatus(status.getValue(), strStatus, strTooltip);
		
	}
	
	
	
	
	private CargoBridgeMethod mmethod;
	private CargoServerModel mdatasource;
	private ICargoServerDelegate mdelegate;
	
}
