// Stand-in for the event class of the same name in the commercial JSCAPE SFTP library (com.jscape.inet.sftp.events).
package com.jscape.inet.sftp.events;

import java.util.EventObject;

public class SftpChangeDirEvent extends EventObject
{
	public SftpChangeDirEvent(Object source)
	{
		super(source);
	}
}
