package se.obmevo.corbit.common.cargo;

import se.obmevo.corbit.common.AGeneralTransferModel;
import se.obmevo.corbit.common.ICorbitCommonResource;

/**
 * A Cargo server the workflows and the client connect to. The host holds the scheme and address
 * ("http://cargo.example"); the path is the request path on that server.
 */
public class CargoServerModel extends AGeneralTransferModel<CargoServerModel, CargoServerModel> implements ICorbitCommonResource {
	private static final long	serialVersionUID	= 1L;
	public static final String	P_HOST				= "host";
	public static final String	P_PORT				= "port";
	public static final String	P_PATH				= "path";
	public static final String	P_USER				= "user";
	public static final String	P_PASSWORD			= "pw-login";

	public String getCargoPassword() {
		return getModelProperty(P_PASSWORD, "");
	}

	public String getCargoPath() {
		return getModelProperty(P_PATH, "");
	}

	/**
	 * The scheme named in the host, "http" when it names none.
	 */
	public String getCargoScheme() {
		int iIndex = getHost().indexOf("://");

		return iIndex > 0 ? getHost().substring(0, iIndex).toLowerCase() : "http";
	}

	/**
	 * The host without its scheme and without a trailing slash.
	 */
	public String getCargoServerAddress() {
		String strHost = getHost().trim();
		int iIndex = strHost.indexOf("://");

		if (iIndex >= 0)
			strHost = strHost.substring(iIndex + 3);
		while (strHost.endsWith("/"))
			strHost = strHost.substring(0, strHost.length() - 1);
		return strHost;
	}

	public int getCargoServerPort() {
		try {
			return Integer.parseInt(getModelProperty(P_PORT, "80"));
		} catch (NumberFormatException e) {
			return 80;
		}
	}

	public String getCargoUser() {
		return getModelProperty(P_USER, "");
	}

	public String getHost() {
		return getModelProperty(P_HOST, "");
	}

	public void setCargoPassword(String strPassword) {
		setModelProperty(P_PASSWORD, strPassword, false);
	}

	public void setCargoPath(String strPath) {
		setModelProperty(P_PATH, strPath, false);
	}

	public void setCargoServerPort(int iPort) {
		setModelProperty(P_PORT, String.valueOf(iPort), false);
	}

	public void setCargoUser(String strUser) {
		setModelProperty(P_USER, strUser, false);
	}

	public void setHost(String strHost) {
		setModelProperty(P_HOST, strHost, false);
	}

	@Override
	public String getResourceType() {
		return "cargoServer";
	}

	@Override
	public String toString() {
		return getName();
	}
}
