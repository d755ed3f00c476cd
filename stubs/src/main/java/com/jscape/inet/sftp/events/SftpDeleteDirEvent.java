// Stand-in for the event class of the same name in the commercial JSCAPE SFTP library (com.jscape.inet.sftp.events).
package com.jscape.inet.sftp.events;

import java.util.EventObject;

public class SftpDeleteDirEvent extends EventObject
{
	public SftpDeleteDirEvent(Object source)
	{
		super(source);
	}
}
