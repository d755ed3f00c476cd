package se.obmevo.corbit.common.notification;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A system notification (error or warning). Repeats of the same notification are merged by
 * adding their times.
 */
public abstract class ASystemNotification
{
	private final Enum<?> mtype;
	private final NotificationWhen mwhen;
	private final String mstrMessage;
	private final Object mobjDetail;
	private final List<Long> mlstTime = new ArrayList<>();
	
	
	/**
	 * @param objDetail what the notification is about (an exception, a thread), may be null
	 */
	protected ASystemNotification(Enum<?> type, NotificationWhen when, String strMessage, Object objDetail)
	{
		mtype = type;
		mwhen = when;
		mstrMessage = strMessage;
		mobjDetail = objDetail;
		mlstTime.add(System.currentTimeMillis());
	}
	
	
	public synchronized void addTime(long lTime)
	{
		mlstTime.add(lTime);
	}
	
	public synchronized long getCreationTime()
	{
		return mlstTime.get(0);
	}
	
	/**
	 * Same kind, moment and message: a repeat of this notification.
	 */
	public boolean isSame(ASystemNotification notification)
	{
		return notification != null && notification.getClass() == getClass() && notification.mtype == mtype 
				&& notification.mwhen == mwhen && Objects.equals(notification.mstrMessage, mstrMessage);
	}
	
	@Override
	public String toString()
	{
		return getClass().getSimpleName() + " " + mtype + " (" + mwhen + "): " + mstrMessage 
				+ (mobjDetail == null ? "" : " [" + mobjDetail + "]") + ", " + mlstTime.size() + " time(s)";
	}
}
