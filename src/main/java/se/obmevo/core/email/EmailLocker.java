package se.obmevo.core.email;

/**
 * Who holds a lock on a mail folder (see LEmailUtil.lockFolder).
 */
public interface EmailLocker
{
	public String getEmailLockerID();
}
