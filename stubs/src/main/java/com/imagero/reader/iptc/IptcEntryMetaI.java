// Stand-in for the IptcEntryMetaI interface of the commercial Imagero reader library (com.imagero.reader.iptc).
package com.imagero.reader.iptc;

/**
 * What the IPTC standard says of one data set.
 */
public interface IptcEntryMetaI
{
	int getRecord();

	int getDataset();

	String getName();

	/**
	 * @return 1 for a data set that occurs once, Integer.MAX_VALUE for a repeatable one
	 */
	int getRepeatCount();

	/**
	 * @return the largest size of a value in bytes
	 */
	int getMaxSize();

	boolean isRepeatable();
}
