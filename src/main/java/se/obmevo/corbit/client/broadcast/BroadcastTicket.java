package se.obmevo.corbit.client.broadcast;

/**
 * The ID of a received broadcast message and when it arrived (milliseconds).
 */
public class BroadcastTicket
{
	private final long mlTime;
	private final String mstrID;

	public BroadcastTicket(long lTime, String strID)
	{
		mlTime = lTime;
		mstrID = strID;
	}

	public String getID()
	{
		return mstrID;
	}

	public long getTime()
	{
		return mlTime;
	}
}
