// Stand-in for the IPTCEntry class of the commercial Imagero reader library (com.imagero.reader.iptc).
package com.imagero.reader.iptc;

/**
 * One value of a data set, as the file holds it.
 */
public class IPTCEntry
{
	private final IptcEntryMetaI mmeta;
	private final byte[] mrgbData;

	IPTCEntry(IptcEntryMetaI meta, byte[] rgbData)
	{
		mmeta = meta;
		mrgbData = rgbData;
	}

	public byte[] getData()
	{
		return mrgbData;
	}

	public IptcEntryMetaI getEntryMeta()
	{
		return mmeta;
	}
}
