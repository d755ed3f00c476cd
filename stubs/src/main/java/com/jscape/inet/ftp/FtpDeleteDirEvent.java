// Stand-in for the event class of the same name in the commercial JSCAPE FTP library (com.jscape.inet.ftp).
package com.jscape.inet.ftp;

import java.util.EventObject;

public class FtpDeleteDirEvent extends EventObject
{
	public FtpDeleteDirEvent(Object source)
	{
		super(source);
	}
}
