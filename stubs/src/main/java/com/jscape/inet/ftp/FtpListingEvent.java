// Stand-in for the event class of the same name in the commercial JSCAPE FTP library (com.jscape.inet.ftp).
package com.jscape.inet.ftp;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Enumeration;

/**
 * A directory listing was received; holds the listing's raw lines.
 */
public class FtpListingEvent extends EventObject
{
	private final List<String> mlstLine;

	public FtpListingEvent(Object source, List<String> lstLine)
	{
		super(source);
		mlstLine = lstLine;
	}

	public Enumeration<String> getListing()
	{
		return Collections.enumeration(mlstLine);
	}
}
