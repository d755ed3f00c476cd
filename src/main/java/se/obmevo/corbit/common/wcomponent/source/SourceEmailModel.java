package se.obmevo.corbit.common.wcomponent.source;

import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.CorbitConstants;
import se.obmevo.mail.EmailProtocol;

/**
 * Email source: reads the mails of one folder of a POP3 or IMAP account.
 */
public class SourceEmailModel extends AWorkflowSourceModel {
	private static final long serialVersionUID = 1L;

	// Property persist names

	public static final String P_SERVER_ADDRESS = "serverAddress";
	public static final String P_SERVER_PORT = "serverPort";
	public static final String P_SERVER_FOLDER = "serverFolder";
	public static final String P_ACCOUNT = "account";
	public static final String P_PASSWORD = "pw-account";
	public static final String P_PROTOCOL = "protocol";
	public static final String P_TLS = "tls";
	public static final String P_KEEP_READ_FLAG = "keepReadFlag";

	public String getAccountLogin() {
		return getModelProperty(P_ACCOUNT, "");
	}

	public String getAccountPassword() {
		return getModelProperty(P_PASSWORD, "");
	}

	@Override
	public String getClassID() {
		return CorbitConstants.WCMP_SOURCE_EMAIL;
	}

	@Override
	public int getFolderFileCount(String strFolder) {
		return 0;
	}

	/**
	 * Returns the protocol; IMAP when none is set.
	 */
	public EmailProtocol getProtocol() {
		String strValue = getModelProperty(P_PROTOCOL, "");
		for (EmailProtocol protocol : EmailProtocol.values()) if (protocol.getValue().equals(strValue)) return protocol;
		return EmailProtocol.IMAP;
	}

	public String getServerAddress() {
		return getModelProperty(P_SERVER_ADDRESS, "");
	}

	/**
	 * Returns the mail folder to read; "INBOX" when none is set.
	 */
	public String getServerFolder() {
		return getModelProperty(P_SERVER_FOLDER, "INBOX");
	}

	/**
	 * Returns the port; the protocol's default port when none is set.
	 */
	public int getServerPort() {
		try {
			return Integer.parseInt(getModelProperty(P_SERVER_PORT, ""));
		} catch (NumberFormatException e) {
			return getProtocol().getDefaultPort();
		}
	}

	@Override
	public boolean hasFile(String strFile) {
		return false;
	}

	/**
	 * Returns whether mails keep their unread state after they are read.
	 */
	public boolean isKeepingReadFlag() {
		return "true".equals(getModelProperty(P_KEEP_READ_FLAG, "false"));
	}

	public boolean isTLS() {
		return "true".equals(getModelProperty(P_TLS, "false"));
	}

	public void setAccountLogin(String str) {
		setModelProperty(P_ACCOUNT, str, false);
	}

	public void setAccountPassword(String str) {
		setModelProperty(P_PASSWORD, str, false);
	}

	public void setKeepReadFlag(boolean f) {
		setModelProperty(P_KEEP_READ_FLAG, f ? "true" : "false", false);
	}

	public void setProtocol(EmailProtocol protocol) {
		setModelProperty(P_PROTOCOL, protocol == null ? null : protocol.getValue(), false);
	}

	public void setServerAddress(String str) {
		setModelProperty(P_SERVER_ADDRESS, str, false);
	}

	public void setServerFolder(String str) {
		setModelProperty(P_SERVER_FOLDER, str, false);
	}

	public void setServerPort(int iPort) {
		setModelProperty(P_SERVER_PORT, iPort + "", false);
	}

	public void setTLS(boolean f) {
		setModelProperty(P_TLS, f ? "true" : "false", false);
	}
}
