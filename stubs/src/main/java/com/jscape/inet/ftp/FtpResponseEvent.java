// Stand-in for the event class of the same name in the commercial JSCAPE FTP library (com.jscape.inet.ftp).
package com.jscape.inet.ftp;

import java.util.EventObject;

public class FtpResponseEvent extends EventObject
{
	private final String mstr;

	public FtpResponseEvent(Object source, String response)
	{
		super(source);
		mstr = response;
	}

	public String getResponse()
	{
		return mstr;
	}
}
