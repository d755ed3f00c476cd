package se.obmevo.corbit.common.portfolio;

import se.obmevo.corbit.common.AGeneralTransferModel;
import se.obmevo.corbit.common.ICorbitCommonResource;

/**
 * A Portfolio server the workflows and the client connect to. The host holds the scheme and
 * address ("http://portfolio.example"); an API key, when set, is used instead of user and
 * password.
 */
public class PortfolioServerModel extends AGeneralTransferModel<PortfolioServerModel, PortfolioServerModel> implements ICorbitCommonResource {
	private static final long	serialVersionUID	= 1L;
	public static final String	P_HOST				= "host";
	public static final String	P_PORT				= "port";
	public static final String	P_USER				= "user";
	public static final String	P_PASSWORD			= "pw-login";
	public static final String	P_TOKEN				= "token";

	public String getHost() {
		return getModelProperty(P_HOST, "");
	}

	public String getPortfolioLoginAPIKey() {
		return getModelProperty(P_TOKEN, "");
	}

	public PortfolioLoginType getPortfolioLoginType() {
		return getPortfolioLoginAPIKey().isEmpty() ? PortfolioLoginType.USER : PortfolioLoginType.API;
	}

	public String getPortfolioPassword() {
		return getModelProperty(P_PASSWORD, "");
	}

	/**
	 * The scheme named in the host, "http" when it names none.
	 */
	public String getPortfolioScheme() {
		int iIndex = getHost().indexOf("://");

		return iIndex > 0 ? getHost().substring(0, iIndex).toLowerCase() : "http";
	}

	/**
	 * The host without its scheme and without a trailing slash.
	 */
	public String getPortfolioServerAddress() {
		String strHost = getHost().trim();
		int iIndex = strHost.indexOf("://");

		if (iIndex >= 0)
			strHost = strHost.substring(iIndex + 3);
		while (strHost.endsWith("/"))
			strHost = strHost.substring(0, strHost.length() - 1);
		return strHost;
	}

	public int getPortfolioServerPort() {
		try {
			return Integer.parseInt(getModelProperty(P_PORT, "8090"));
		} catch (NumberFormatException e) {
			return 8090;
		}
	}

	public String getPortfolioUser() {
		return getModelProperty(P_USER, "");
	}

	public void setHost(String strHost) {
		setModelProperty(P_HOST, strHost, false);
	}

	public void setPortfolioLoginAPIKey(String strKey) {
		setModelProperty(P_TOKEN, strKey, false);
	}

	public void setPortfolioPassword(String strPassword) {
		setModelProperty(P_PASSWORD, strPassword, false);
	}

	public void setPortfolioServerPort(int iPort) {
		setModelProperty(P_PORT, String.valueOf(iPort), false);
	}

	public void setPortfolioUser(String strUser) {
		setModelProperty(P_USER, strUser, false);
	}

	@Override
	public String getResourceType() {
		return "portfolioServer";
	}

	@Override
	public String toString() {
		return getName();
	}
}
