// Stand-in for the event class of the same name in the commercial JSCAPE FTP library (com.jscape.inet.ftp).
package com.jscape.inet.ftp;

import java.util.EventObject;

public class FtpCommandEvent extends EventObject
{
	private final String mstr;

	public FtpCommandEvent(Object source, String command)
	{
		super(source);
		mstr = command;
	}

	public String getCommand()
	{
		return mstr;
	}
}
