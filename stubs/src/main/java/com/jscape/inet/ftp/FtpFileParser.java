// Stand-in for the listing parser interface of the same name in the commercial JSCAPE FTP library (com.jscape.inet.ftp).
package com.jscape.inet.ftp;

/**
 * Turns one line of a LIST reply into an entry.
 */
public interface FtpFileParser
{
	/**
	 * @return the entry, or null when the line holds none
	 */
	FtpFile parse(String strLine);
}
