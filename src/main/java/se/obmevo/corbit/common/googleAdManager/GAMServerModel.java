package se.obmevo.corbit.common.googleAdManager;

import se.obmevo.corbit.common.AGeneralTransferModel;
import se.obmevo.corbit.common.ICorbitCommonResource;

/**
 * A Google Ad Manager network: its network code and the library configuration (properties text
 * with the OAuth credentials and, where needed, the endpoint) to reach it with.
 */
public class GAMServerModel extends AGeneralTransferModel<GAMServerModel, GAMServerModel> implements ICorbitCommonResource {
	private static final long	serialVersionUID	= 1L;
	public static final String	P_CONFIG			= "config";
	public static final String	P_NETWORK_CODE		= "networkCode";

	public String getGAMConfig() {
		return getModelProperty(P_CONFIG, "");
	}

	public String getGAMNetworkCode() {
		return getModelProperty(P_NETWORK_CODE, "");
	}

	public void setGAMConfig(String strConfig) {
		setModelProperty(P_CONFIG, strConfig, false);
	}

	public void setGAMNetworkCode(String strCode) {
		setModelProperty(P_NETWORK_CODE, strCode, false);
	}

	@Override
	public String getResourceType() {
		return "GAMServer";
	}

	@Override
	public String toString() {
		return getName();
	}
}
