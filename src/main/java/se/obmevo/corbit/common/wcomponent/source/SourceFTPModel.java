/*
 * Holds an FTP, FTPS or SFTP source's connection and scanning settings as string model properties
 * and exposes them through the connection-test data source interface. Each enum getter parses its
 * stored value string and substitutes a fixed default when parsing yields null. Boolean getters
 * compare against the exact string true, each with its own default, and setters write those
 * strings, or an enum's value string, back.
 */
package se.obmevo.corbit.common.wcomponent.source;

import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.CorbitConstants;
import se.obmevo.corbit.common.IFTPConnectionTestDataSource;
import se.obmevo.core.ftp.FTPConnectionType;
import se.obmevo.core.ftp.FTPSConnectionStrategy;
import se.obmevo.core.ftp.FTPTransferType;
import se.obmevo.core.ftp.SFTPAuthType;

/**
 * FTP source: scans a folder on an FTP, FTPS or SFTP server.
 */
public class SourceFTPModel extends AWorkflowSourceModel implements IFTPConnectionTestDataSource {
	private static final long serialVersionUID = 1L;

	// Property persist names, the same as the FTP action's

	public static final String P_CONNECTION_TYPE = "connectionType";
	public static final String P_ENCODING = "encoding";
	public static final String P_FTPS_CONNECTION_STRATEGY = "connectionStrategy";
	public static final String P_IGNORE_INVISIBLE = "ignoreInvisible";
	public static final String P_IGNORE_ZERO_SIZED = "ignoreZeroSized";
	public static final String P_PASSIVE = "passive";
	public static final String P_PASSWORD = "pw-account";
	public static final String P_PRIVATE_KEY_PATH = "sftp.auth.privateKeyPath";
	public static final String P_SCAN_SUBFOLDERS = "scanSubfolders";
	public static final String P_SERVER_ADDRESS = "serverAddress";
	public static final String P_SERVER_PATH = "serverPath";
	public static final String P_SERVER_PORT = "serverPort";
	public static final String P_SFTP_AUTH_TYPE = "sftpAuthType";
	public static final String P_TRANSFER_TYPE = "transferType";
	public static final String P_USER = "account";

	@Override
	public String getClassID() {
		return CorbitConstants.WCMP_SOURCE_FTP;
	}

	@Override
	public int getFolderFileCount(String strFolder) {
		// Reports 0 for any folder, because no local listing is made.
		return 0;
	}

	@Override
	public FTPConnectionType getFTPConnectionType() {
		FTPConnectionType type = FTPConnectionType.parse(getModelProperty(P_CONNECTION_TYPE, ""));
		// An unset or unparseable connection type falls back to plain FTP.
		return type == null ? FTPConnectionType.FTP : type;
	}

	@Override
	public String getFTPEncoding() {
		// Uses UTF-8 unless another encoding is stored.
		return getModelProperty(P_ENCODING, "UTF-8");
	}

	@Override
	public String getFTPPassword() {
		return getModelProperty(P_PASSWORD, "");
	}

	@Override
	public FTPSConnectionStrategy getFTPSConnectionStrategy() {
		FTPSConnectionStrategy strategy = FTPSConnectionStrategy.parse(getModelProperty(P_FTPS_CONNECTION_STRATEGY, ""));
		// Falls back to IMPLICIT_SSL when no strategy parses.
		return strategy == null ? FTPSConnectionStrategy.IMPLICIT_SSL : strategy;
	}

	@Override
	public String getFTPServerAddress() {
		return getModelProperty(P_SERVER_ADDRESS, "");
	}

	@Override
	public String getFTPServerPath() {
		return getModelProperty(P_SERVER_PATH, "");
	}

	@Override
	public int getFTPServerPort() {
		try {
			// The default 21 is the standard FTP control port. A stored value that is not an
			// integer, such as abc, also reads as 21.
			return Integer.parseInt(getModelProperty(P_SERVER_PORT, "21"));
		} catch (NumberFormatException e) {
			return 21;
		}
	}

	public FTPTransferType getFTPTransferType() {
		FTPTransferType type = FTPTransferType.parse(getModelProperty(P_TRANSFER_TYPE, ""));
		// Uses AUTO when nothing parses.
		return type == null ? FTPTransferType.AUTO : type;
	}

	@Override
	public String getFTPUser() {
		return getModelProperty(P_USER, "");
	}

	@Override
	public String getSFTPAuthPublicKeyPrivateKeyPath() {
		// Reads as an empty string when no key path is stored.
		return getModelProperty(P_PRIVATE_KEY_PATH, "");
	}

	@Override
	public SFTPAuthType getSFTPAuthType() {
		SFTPAuthType type = SFTPAuthType.parse(getModelProperty(P_SFTP_AUTH_TYPE, ""));
		// Uses CLIENT as the authentication type when none is stored or parsing fails.
		return type == null ? SFTPAuthType.CLIENT : type;
	}

	/**
	 * Returns whether the file exists; the FTP source checks on the server.
	 */
	@Override
	public boolean hasFile(String strFile) {
		// Returns false for every path without checking anything locally.
		return false;
	}

	@Override
	public boolean isFTPIgnoringInvisible() {
		// Defaults to true. Any stored text other than exactly true, including TRUE, turns it off.
		return "true".equals(getModelProperty(P_IGNORE_INVISIBLE, "true"));
	}

	@Override
	public boolean isFTPPassive() {
		// Passive mode is on by default and follows the same exact-match rule.
		return "true".equals(getModelProperty(P_PASSIVE, "true"));
	}

	public boolean isIgnoringZeroSized() {
		// Zero-sized files are ignored by default.
		return "true".equals(getModelProperty(P_IGNORE_ZERO_SIZED, "true"));
	}

	public boolean isScanSubfolders() {
		// Subfolders are not scanned unless true is stored.
		return "true".equals(getModelProperty(P_SCAN_SUBFOLDERS, "false"));
	}

	@Override
	public void setFTPConnectionType(FTPConnectionType type) {
		// A null type is stored as null; otherwise its value string is stored, which
		// getFTPConnectionType parses back.
		setModelProperty(P_CONNECTION_TYPE, type == null ? null : type.getValue(), false);
	}

	@Override
	public void setFTPEncoding(String str) {
		setModelProperty(P_ENCODING, str, false);
	}

	@Override
	public void setFTPIgnoringInvisible(boolean fIgnore) {
		// Writes true or false, the strings that isFTPIgnoringInvisible compares against.
		setModelProperty(P_IGNORE_INVISIBLE, fIgnore ? "true" : "false", false);
	}

	@Override
	public void setFTPPassive(boolean fPassive) {
		setModelProperty(P_PASSIVE, fPassive ? "true" : "false", false);
	}

	@Override
	public void setFTPPassword(String str) {
		setModelProperty(P_PASSWORD, str, false);
	}

	@Override
	public void setFTPSConnectionStrategy(FTPSConnectionStrategy strategy) {
		setModelProperty(P_FTPS_CONNECTION_STRATEGY, strategy == null ? null : strategy.getValue(), false);
	}

	@Override
	public void setFTPServerAddress(String str) {
		setModelProperty(P_SERVER_ADDRESS, str, false);
	}

	@Override
	public void setFTPServerPath(String str) {
		setModelProperty(P_SERVER_PATH, str, false);
	}

	@Override
	public void setFTPServerPort(int iPort) {
		// Stored as decimal text, so 2121 is written as the string 2121 and parsed back by
		// getFTPServerPort.
		setModelProperty(P_SERVER_PORT, iPort + "", false);
	}

	public void setFTPTransferType(FTPTransferType type) {
		setModelProperty(P_TRANSFER_TYPE, type == null ? null : type.getValue(), false);
	}

	@Override
	public void setFTPUser(String str) {
		setModelProperty(P_USER, str, false);
	}

	public void setIgnoreZeroSized(boolean f) {
		setModelProperty(P_IGNORE_ZERO_SIZED, f ? "true" : "false", false);
	}

	public void setScanSubfolders(boolean f) {
		setModelProperty(P_SCAN_SUBFOLDERS, f ? "true" : "false", false);
	}

	@Override
	public void setSFTPAuthPublicKeyPrivateKeyPath(String str) {
		setModelProperty(P_PRIVATE_KEY_PATH, str, false);
	}

	@Override
	public void setSFTPAuthType(SFTPAuthType type) {
		// Null is stored as null; otherwise the value string is stored, which getSFTPAuthType
		// parses back, using CLIENT when that yields null.
		setModelProperty(P_SFTP_AUTH_TYPE, type == null ? null : type.getValue(), false);
	}
}
