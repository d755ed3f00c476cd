package se.obmevo.core.email;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * Lets one user at a time work in a mail folder, and does the changes made to mails there.
 */
public class LEmailUtil
{
	private static final Map<String, Semaphore> MAP_LOCK = new HashMap<>();

	/**
	 * Holds a folder open for one locker until unlocked.
	 */
	public static class HostLocker implements AutoCloseable
	{
		private final Semaphore msem;
		private final Folder mfolder;
		private boolean mfLocked = true;

		private HostLocker(Semaphore sem, Folder folder)
		{
			msem = sem;
			mfolder = folder;
		}

		/**
		 * Releases the folder, closing it first when fClose. A second call does nothing.
		 */
		public synchronized void unlock(boolean fClose) throws MessagingException
		{
			if (!mfLocked)
				return;
			mfLocked = false;
			try
			{
				if (fClose && mfolder.isOpen())
					mfolder.close(true);
			}
			finally
			{
				msem.release();
			}
		}

		@Override
		public void close() throws MessagingException
		{
			unlock(true);
		}
	}

	/**
	 * Waits until no other locker uses the folder, then opens it in the mode (Folder.READ_ONLY or
	 * READ_WRITE).
	 */
	public static HostLocker lockFolder(EmailLocker locker, int iMode, String strReason, Folder folder) throws MessagingException, InterruptedException
	{
		Semaphore sem;
		String strKey = folder.getFullName() + "@" + System.identityHashCode(folder.getStore());
		synchronized (MAP_LOCK)
		{
			sem = MAP_LOCK.computeIfAbsent(strKey, k -> new Semaphore(1));
		}
		sem.acquire();
		try
		{
			if (folder.isOpen() && folder.getMode() != iMode)
				folder.close(false);
			if (!folder.isOpen())
				folder.open(iMode);
		}
		catch (MessagingException | RuntimeException e)
		{
			sem.release();
			throw e;
		}
		return new HostLocker(sem, folder);
	}

	private static Message findMessage(Folder folder, String strEmailID) throws MessagingException
	{
		for (int i = 1, iM = folder.getMessageCount(); i <= iM; i++)
		{
			Message msg = folder.getMessage(i);
			if (LEmailData.getEmailID(msg).equals(strEmailID))
				return msg;
		}
		return null;
	}

	/**
	 * Marks the mail unread again when it was unread before it was handled.
	 */
	public static void resetSeenFlag(EmailLocker locker, Folder folder, String strEmailID, boolean fOriginalSeen, String strReason)
			throws MessagingException, InterruptedException
	{
		if (fOriginalSeen)
			return;
		try (HostLocker lock = lockFolder(locker, Folder.READ_WRITE, strReason, folder))
		{
			Message msg = findMessage(folder, strEmailID);
			if (msg != null)
				msg.setFlag(Flags.Flag.SEEN, false);
		}
	}

	/**
	 * Deletes the mail from its folder. False when it was not found there.
	 */
	public static boolean deleteMessage(EmailLocker locker, Folder folder, String strEmailID, String strReason) throws MessagingException, InterruptedException
	{
		try (HostLocker lock = lockFolder(locker, Folder.READ_WRITE, strReason, folder))
		{
			Message msg = findMessage(folder, strEmailID);
			if (msg == null)
				return false;
			msg.setFlag(Flags.Flag.DELETED, true);
			return true;
		}
	}

	/** Subject, sender and date of the message. */
	public static String getMessageInfo(Message msg) throws MessagingException
	{
		StringBuilder str = new StringBuilder("Subject: ").append(msg.getSubject());
		if (msg.getFrom() != null && msg.getFrom().length > 0)
			str.append("\nFrom: ").append(msg.getFrom()[0]);
		str.append("\nSent: ").append(msg.getSentDate());
		return str.toString();
	}
}
