package se.obmevo.corbit.server;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

import se.obmevo.corbit.common.portfolio.PortfolioLoginType;
import se.obmevo.corbit.common.portfolio.PortfolioServerModel;
import se.obmevo.corbit.common.portfolio.PortfolioUtil;
import se.obmevo.corbit.server.util.ServerPropertiesManager;

public class ServerPortfolioServerModel extends PortfolioServerModel {

	private static final long serialVersionUID = 1L;

	private transient PortfolioUtil mutil;

	public PortfolioUtil getUtil() {
		// Create the utility lazily
		if (mutil == null) {
			// The page size comes from the "portfolio.pageSize" preference and defaults to 5000.
			int iPageSize = CorbitServer.getPrefManager().getIntProperty("portfolio.pageSize", ServerPropertiesManager.DEFAULT_PORTFOLIO_PAGESIZE);
			mutil = new PortfolioUtil(null, null, iPageSize);
			// An API key is set only for the API login type. Other types log in with user and
			// password.
			if (this.getPortfolioLoginType() == PortfolioLoginType.API)
				mutil.setAPIKey(this.getPortfolioLoginAPIKey());
			mutil.setData(getPortfolioScheme(), getPortfolioServerAddress(), getPortfolioServerPort(), null);
		}

		// Use the specific logger for this server instead of only global logger
		mutil.setLogger(CorbitServer.getPortfolioServerManager().getModelLogger(this));

		return mutil;
	} // ()

	public boolean login() throws InvalidKeyException, JSONException, NoSuchAlgorithmException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException, ClientProtocolException, URISyntaxException, IOException {
		// This logs in with the cached utility, so it shares the session that release() and
		// property changes log out.
		return getUtil().login(getPortfolioUser(), getPortfolioPassword());
	} // login()

	/**
	 * {@inheritDoc}
	 * 
	 * @param strKey       {@inheritDoc}
	 * @param strValue     {@inheritDoc}
	 * @param fMoreUpdates {@inheritDoc}
	 */
	@Override
	protected void modelPropertySet(String strKey, String strValue, boolean fMoreUpdates) {
		// Dispose existing connection in case changed server info does affect
		// current connection
		if (mutil != null && ("host".equals(strKey) || "port".equals(strKey)
				|| "pw-login".equals(strKey) || "token".equals(strKey)
				|| "user".equals(strKey))) {
			try {
				mutil.logout();
			} catch (URISyntaxException | IOException e) {
				// Logout failure is ignored
			}
			mutil = null;
		}
		super.modelPropertySet(strKey, strValue, fMoreUpdates);
	} // modelPropertySet

	public void release() {
		// Nothing happens when the utility was never created. Logout errors are ignored.
		if (mutil != null) {
			try {
				mutil.logout();
			} catch (URISyntaxException | IOException e) {
				// Logout failure is ignored
			}
		}
	} // ()

} // class ServerPortfolioServerModel
