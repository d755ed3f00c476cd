/*
 * Reads and writes a component's FTP connection settings. Each of the twelve settings has a getter
 * and a matching setter, so the connection test and the setup panes work on the same values
 * through one type.
 */
package se.obmevo.corbit.common;

import se.obmevo.core.ftp.FTPConnectionType;
import se.obmevo.core.ftp.FTPSConnectionStrategy;
import se.obmevo.core.ftp.SFTPAuthType;

/**
 * The FTP connection setup of a component, as the connection test reads and the setup panes write
 * it.
 */
public interface IFTPConnectionTestDataSource {
	public FTPConnectionType getFTPConnectionType();

	public String getFTPEncoding();

	public String getFTPPassword();

	public FTPSConnectionStrategy getFTPSConnectionStrategy();

	public String getFTPServerAddress();

	public String getFTPServerPath();

	/**
	 * The port is a plain int; no range is enforced here.
	 */
	public int getFTPServerPort();

	public String getFTPUser();

	public String getSFTPAuthPublicKeyPrivateKeyPath();

	public SFTPAuthType getSFTPAuthType();

	public boolean isFTPIgnoringInvisible();

	public boolean isFTPPassive();

	public void setFTPConnectionType(FTPConnectionType type);

	public void setFTPEncoding(String str);

	public void setFTPIgnoringInvisible(boolean fIgnore);

	public void setFTPPassive(boolean fPassive);

	public void setFTPPassword(String str);

	public void setFTPSConnectionStrategy(FTPSConnectionStrategy strategy);

	public void setFTPServerAddress(String str);

	public void setFTPServerPath(String str);

	public void setFTPServerPort(int iPort);

	public void setFTPUser(String str);

	public void setSFTPAuthPublicKeyPrivateKeyPath(String str);

	public void setSFTPAuthType(SFTPAuthType type);
}
