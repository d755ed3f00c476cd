package se.obmevo.core.ftp;

/**
 * Told when a connection is established or lost.
 */
public interface FTPConnectionListener
{
	void ftpConnectionEstablished(AFTPConnection conn);

	void ftpConnectionLost(AFTPConnection conn);
}
