// Stand-in for the IPTCEntryCollection class of the commercial Imagero reader library (com.imagero.reader.iptc).
package com.imagero.reader.iptc;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The IPTC values of an image, in their order; read from and written as an IIM data block.
 */
public class IPTCEntryCollection
{
	private final List<IPTCEntry> mlstEntry = new ArrayList<>();

	/**
	 * Reads an IIM block: per value the tag marker 0x1C, record, data set, a 2-byte size (or, with its high bit set,
	 * the count of size bytes that follow) and the data.
	 */
	static IPTCEntryCollection fromIIM(byte[] rgb)
	{
		IPTCEntryCollection collection = new IPTCEntryCollection();
		int i = 0;

		while (i + 5 <= rgb.length && rgb[i] == 0x1C)
		{
			int iRecord = rgb[i + 1] & 0xFF;
			int iDataset = rgb[i + 2] & 0xFF;
			int iSize = (rgb[i + 3] & 0xFF) << 8 | rgb[i + 4] & 0xFF;

			i += 5;
			if ((iSize & 0x8000) != 0)
			{
				int iCount = iSize & 0x7FFF;
				iSize = 0;
				for (int k = 0; k < iCount && i < rgb.length; k++)
					iSize = iSize << 8 | rgb[i++] & 0xFF;
			}
			if (iSize < 0 || i + iSize > rgb.length)
				break;
			collection.addEntry(IPTC.getEntryMeta(iRecord, iDataset), Arrays.copyOfRange(rgb, i, i + iSize));
			i += iSize;
		}
		return collection;
	}

	public void addEntry(IptcEntryMetaI meta, byte[] rgbData)
	{
		mlstEntry.add(new IPTCEntry(meta, rgbData));
	}

	/**
	 * @return the record's values grouped by data set, the groups in the order of their first value
	 */
	public IPTCEntry[][] getEntries(int iRecord)
	{
		Map<Integer, List<IPTCEntry>> map = new LinkedHashMap<>();

		for (IPTCEntry entry : mlstEntry)
			if (entry.getEntryMeta().getRecord() == iRecord)
				map.computeIfAbsent(entry.getEntryMeta().getDataset(), k -> new ArrayList<>()).add(entry);
		return map.values().stream().map(lst -> lst.toArray(new IPTCEntry[0])).toArray(IPTCEntry[][]::new);
	}

	public void removeEntry(IPTCEntry entry)
	{
		mlstEntry.remove(entry);
	}

	/**
	 * @return the values as an IIM block, record by record
	 */
	public byte[] toIIM()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		mlstEntry.stream().sorted((e1, e2) -> e1.getEntryMeta().getRecord() - e2.getEntryMeta().getRecord()).forEach(entry -> {
			byte[] rgb = entry.getData();
			out.write(0x1C);
			out.write(entry.getEntryMeta().getRecord());
			out.write(entry.getEntryMeta().getDataset());
			if (rgb.length < 0x8000)
				out.write(new byte[] {(byte) (rgb.length >> 8), (byte) rgb.length}, 0, 2);
			else
				out.write(new byte[] {(byte) 0x80, 4, (byte) (rgb.length >> 24), (byte) (rgb.length >> 16), (byte) (rgb.length >> 8), (byte) rgb.length}, 0, 6);
			out.write(rgb, 0, rgb.length);
		});
		return out.toByteArray();
	}
}
