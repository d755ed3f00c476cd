// Stand-in for the IPTC_Record constants of the commercial Imagero reader library (com.imagero.reader.iptc).
package com.imagero.reader.iptc;

/**
 * IPTC record numbers.
 */
public class IPTC_Record
{
	/** The record of the editorial data sets (title, keywords, caption ...). */
	public static final int APPLICATION = 2;
}
