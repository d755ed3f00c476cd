/*
 * Records one detected source item: its UID, name, root folder, checksum, payload object, and
 * times for modification, detection and handling. The constructor stamps the detection time from
 * the current clock, and the wanted handling start is that time plus the safety interval. Handling
 * is recorded by setting start and end times, and reporting and source removal by flags.
 * toHTMLString renders these values as a table. Items are equal, and hash, by UID, which getUID
 * creates on demand.
 */
package se.obmevo.corbit.common;

import se.obmevo.util.CommonUtil;
import se.obmevo.util.StringUtil;

import java.io.Serializable;
import java.util.UUID;

public class SourceDetectedItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * May be null after construction; getUID then fills it with a random UUID on first use, and it
	 * does not change after that.
	 */
	private String mstrUID;
	private Object mobj;
	private long mtMod;
	private long mtDetected;
	/**
	 * Added to the detection time to give the wanted handling start, so it is in the same
	 * milliseconds as System.currentTimeMillis.
	 */
	private long mtSafetyInterval;
	private String mstrName;
	private String mstrRootFolder;
	/**
	 * Zero until it is set; isHandled treats any positive value as handled.
	 */
	private long mlHandleEndTime;
	private long mlHandleStartTime;
	private String mstrChecksum;
	private boolean mfReported;
	private boolean mfSourceRemoved;
	
	
	
	public SourceDetectedItem(String strUID, Object obj, String strName, String strRootFolder, String strChecksum, long lModTime, long lSafetyInterval)
	{
		mstrUID = strUID;
		mstrName = strName;
		mstrRootFolder = strRootFolder;
		
		setObject(obj);
		setModificationTime(lModTime);
		setSafetyInterval(lSafetyInterval);
		// The detection time is taken when the object is built, so the wanted start counts from
		// then and not from the modification time.
		setDetectedTime(System.currentTimeMillis());
		
		setChecksum(strChecksum);
	}
	
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj != null && obj instanceof SourceDetectedItem)
		{
			// Both sides go through getUID. Each item built without a UID gets its own random one
			// here, so two such items do not compare equal.
			if (((SourceDetectedItem) obj).getUID().equals(getUID())) return true;
		}
		
		return false;
	}
	
	
	@Override
	public int hashCode()
	{
		// Uses the same UID as equals. Because getUID fixes the UID on its first call, the hash
		// stays stable afterwards.
		return getUID().hashCode();
	}
	
	
	public String getChecksum()
	{
		return mstrChecksum;
	}

	public long getDetectedTime()
	{
		return mtDetected;
	}

	public long getHandleEndTime()
	{
		return mlHandleEndTime;
	}

	public long getHandleStartTime()
	{
		return mlHandleStartTime;
	}

	public long getHandleWantedStartTime()
	{
		// Example: detected at 1_000_000 with a safety interval of 5_000 gives a wanted start of
		// 1_005_000.
		return getDetectedTime() + getSafetyInterval();
	}

	public long getModificationTime()
	{
		return mtMod;
	}
	
	public String getName()
	{
		return mstrName;
	}

	public Object getObject()
	{
		return mobj;
	}

	public String getRootFolder()
	{
		return mstrRootFolder;
	}
	
	public long getSafetyInterval()
	{
		return mtSafetyInterval;
	}

	public String getUID()
	{
		if (mstrUID == null) mstrUID = UUID.randomUUID().toString();
		return mstrUID;
	}

	public boolean isHandled()
	{
		// An end time of zero or less counts as not handled, whatever the start time holds.
		if (mlHandleEndTime > 0) return true;
		return false;
	}
	
	public boolean isReported() 
	{
		return mfReported;
	}
	
	public boolean isSourceRemoved()
	{
		return mfSourceRemoved;
	}

	public void setChecksum(String strChecksum)
	{
		mstrChecksum = strChecksum;
	}

	public void setDetectedTime(long lTime)
	{
		mtDetected = lTime;
	}

	public void setHandleEndTime(long lTime)
	{
		mlHandleEndTime = lTime;
	}

	public void setHandleStartTime(long lTime)
	{
		mlHandleStartTime = lTime;
	}
	
	public void setModificationTime(long lTime)
	{
		mtMod = lTime;
	}

	public void setObject(Object obj)
	{
		mobj = obj;
	}

	public void setReported(boolean fReported)
	{
		mfReported = fReported;
	}

	public void setSafetyInterval(long lSafetyInterval)
	{
		mtSafetyInterval = lSafetyInterval;
	}

	public void setSourceRemoved()
	{
		// One-way: no member of this class clears the flag again.
		mfSourceRemoved = true;
	}

	public String toHTMLString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append("<table class=\"table table-sm table-striped\"><tbody>");
		sb.append("<tr><th>Name</th><td>").append(StringUtil.htmlEscape(getName())).append("</td></tr>");
		sb.append("<tr><th>Root folder</th><td>").append(StringUtil.htmlEscape(getRootFolder())).append("</td></tr>");
		sb.append("<tr><th>Checksum</th><td>").append(getChecksum()).append("</td></tr>");
		sb.append("<tr><th>Detected Time</th><td>").append(CommonUtil.getTime(getDetectedTime(), "yyyy-MM-dd HH:mm:ss")).append("</td></tr>");
		
		// If no start time is set (zero or less), the row shows the computed wanted start in
		// brackets instead.
		sb.append("<tr><th>Handle Start Time</th><td>").append(getHandleStartTime() > 0 ? 
				CommonUtil.getTime(getHandleStartTime(), "yyyy-MM-dd HH:mm:ss") :
			"[caclulated " + CommonUtil.getTime(getHandleWantedStartTime(), "yyyy-MM-dd HH:mm:ss") + "]")
			.append("</td></tr>");
		
		// The duration is end minus start. For example, start 10_000 and end 10_250 shows "( 250
		// ms)". If the end is set but the start never was, the figure equals the raw end time.
		sb.append("<tr><th>Handled Time</th><td>").append(isHandled() ? CommonUtil.getTime(getHandleEndTime(), "yyyy-MM-dd HH:mm:ss") + 
				" ( " + (getHandleEndTime() - getHandleStartTime()) + " ms)" :
			"<i>[not yet handled]</i>").append("</td></tr>");
		
		sb.append("<tr><th>Modification Time</th><td>").append(CommonUtil.getTime(getModificationTime(), "yyyy-MM-dd HH:mm:ss")).append("</td></tr>");
		
		sb.append("</tbody></table>");
		
		return sb.toString();
	}
}
