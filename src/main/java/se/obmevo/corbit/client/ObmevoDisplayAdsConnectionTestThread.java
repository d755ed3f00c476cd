/*
 * A background thread that tests the display-ads server at the data source's URL and reports
 * progress and the result to a delegate. runImpl pauses, reports CONNECTING, pauses again, then
 * pings. On success it reports CONNECTED, fetches the server config and hands it to the delegate.
 * On a failed ping or an IOException it hands over a null config and reports ERROR. A blank URL
 * reports a null status with empty text, and an interruption during the pauses ends the run with
 * no further report.
 */
package se.obmevo.corbit.client;

import java.io.IOException;
import java.text.ParseException;

import se.obmevo.LThread;
import se.obmevo.ThreadIDHolder;
import se.obmevo.corbit.common.IObmevoDisplayAdsDataSource;
import se.obmevo.corbit.common.obmevoDisplayAds.ObmevoDisplayAdsConfig;
import se.obmevo.corbit.common.obmevoDisplayAds.ObmevoDisplayAdsUtil;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.fx.ConnectionStatus;
import se.obmevo.restapi.RESTCallType;
import se.obmevo.restapi.RESTConnection;
import se.obmevo.util.TextUtil;

public class ObmevoDisplayAdsConnectionTestThread extends LThread {
	private IObmevoDisplayAdsDataSource mdatasource;
	private IObmevoDisplayAdsConnectionTestDelegate mdelegate;

	public ObmevoDisplayAdsConnectionTestThread(int iID, ThreadIDHolder holder, IObmevoDisplayAdsConnectionTestDelegate delegate, IObmevoDisplayAdsDataSource datasource, String strThreadKey) {
		super(iID, holder, strThreadKey, "Obmevo Display Ads test connection");

		mdatasource = datasource;
		mdelegate = delegate;
	}

	private RESTConnection createConnection() throws ParseException {
		RESTConnection conn = null;

		// Macros in the server URL are rendered before a PUT connection is built on it.
		conn = new RESTConnection(CorbitMacroUtil.renderMacroString(getServerURL(), null, null), RESTCallType.PUT, null);

		return (conn);
	}

	public IObmevoDisplayAdsDataSource getDataSource() {
		return (mdatasource);
	}

	public IObmevoDisplayAdsConnectionTestDelegate getDelegate() {
		return (mdelegate);
	}

	public String getServerURL() {
		// A null data source yields "", which runImpl treats as a blank URL.
		return (getDataSource() == null ? "" : getDataSource().getServerURL());
	}

	public String getServerToken() {
		return (getDataSource() == null ? "" : getDataSource().getServerToken());
	}

	public void runImpl() {
		if (!getServerURL().isBlank()) {
			ObmevoDisplayAdsConfig config = null;

			try {
				// The pauses are interruption points: an InterruptedException skips every
				// remaining step, so nothing after the last report is sent.
				sleepAndCheck(450);
				setConnectionStatus(ConnectionStatus.CONNECTING, TextUtil.get("statusConnectingToServer", new String[] { getServerURL() }) + "…", null);
				sleepAndCheck(350);

				boolean fSuccess = ObmevoDisplayAdsUtil.doPingUploadAd(getServerURL(), null);

				if (fSuccess) {
					setConnectionStatus(ConnectionStatus.CONNECTED, TextUtil.get("statusConnectionOk", new String[] { getServerURL() }), null);

					// The config endpoint is derived from the server URL, and the fetch is logged
					// under its own logger.
					String strConfigEndPoint = ObmevoDisplayAdsUtil.calculateConfigEndPoint(getServerURL());
					config = ObmevoDisplayAdsUtil.doGetConfig(strConfigEndPoint, CorbitClientUtil.getLogManager().getLogger("Obmevo Display Ads Connection Test", "/displayAdsConnectionTest", null));

					getDelegate().setServerConfig(config);
				} else {
					getDelegate().setServerConfig(null);
					// The second message argument is empty because a failed ping carries no
					// exception message, unlike the IOException case below.
					setConnectionStatus(ConnectionStatus.ERROR, TextUtil.get("statusConnectionError", new String[] { getServerURL(), "" }), null);
				}
			} catch (InterruptedException e) {
				// The connection test was interrupted.
				// Just nothing else to do.
			} catch (IOException e) {
				getDelegate().setServerConfig(null);
				setConnectionStatus(ConnectionStatus.ERROR, TextUtil.get("statusConnectionError", new String[] { getServerURL(), e.getLocalizedMessage() }), null);
			}
		} else
			setConnectionStatus(null, "", null);
	}

	/**
	 * Status reports are dropped when there is no delegate.
	 */
	private void setConnectionStatus(ConnectionStatus status, String strStatus, String strTooltip) {
		if (getDelegate() != null)
			getDelegate().setConnectionStatus(status, strStatus, strTooltip);
	}
}
