// Stand-in for the exception of the same name in the JID3 MP3 tag library (org.blinkenlights.jid3), which no registry
// serves; MP3 tags are read with mp3agic, whose failures are reported as this exception.
package org.blinkenlights.jid3;

/**
 * An MP3 file's ID3 tags could not be read.
 */
public class ID3Exception extends Exception
{
	public ID3Exception(String strMessage, Throwable cause)
	{
		super(strMessage, cause);
	}
}
