// Stand-in for the IPTC class of the commercial Imagero reader library (com.imagero.reader.iptc); it reads and writes
// the IIM block with Apache Commons Imaging: in a JPEG's Photoshop (APP13) segment, in a TIFF's IPTC-NAA tag.
package com.imagero.reader.iptc;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.imaging.bytesource.ByteSource;
import org.apache.commons.imaging.formats.jpeg.JpegImageParser;
import org.apache.commons.imaging.formats.jpeg.JpegPhotoshopMetadata;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcBlock;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcRecord;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcType;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcTypes;
import org.apache.commons.imaging.formats.jpeg.iptc.JpegIptcRewriter;
import org.apache.commons.imaging.formats.jpeg.iptc.PhotoshopApp13Data;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.TiffImageParser;

import com.imagero.reader.IOParameterBlock;
import com.imagero.reader.ImageFile;
import com.imagero.reader.ImageProcOptions;
import com.imagero.reader.jpeg.JpegFile;
import com.imagero.reader.tiff.TiffFile;

public class IPTC
{
	/** The TIFF tag holding the IIM block. */
	public static final int TAG_IPTC_NAA = 33723;

	/** The application record's repeatable data sets. */
	private static final Set<Integer> REPEATABLE = Set.of(4, 12, 20, 25, 26, 27, 45, 47, 50, 80, 85, 118, 122);

	/** The application record's largest value sizes, by data set. */
	private static final Map<Integer, Integer> MAX_SIZE = new HashMap<>();

	static
	{
		for (String str : ("0:2 3:67 4:68 5:64 7:64 8:3 10:1 12:236 15:3 20:32 22:32 25:64 26:3 27:64 30:8 35:11 37:8 38:11 40:256 "
				+ "42:2 45:10 47:8 50:8 55:8 60:11 62:8 63:11 65:32 70:10 75:1 80:32 85:32 90:32 92:32 95:32 100:3 101:64 103:32 105:256 "
				+ "110:32 115:32 116:128 118:128 120:2000 122:32 125:7360 130:2 131:1 135:3 150:2 151:8 152:13 153:8 154:64 200:2 201:2 202:256000").split(" "))
			MAX_SIZE.put(Integer.valueOf(str.split(":")[0]), Integer.valueOf(str.split(":")[1]));
	}

	private static class EntryMeta implements IptcEntryMetaI
	{
		private final int miRecord;
		private final int miDataset;

		EntryMeta(int iRecord, int iDataset)
		{
			miRecord = iRecord;
			miDataset = iDataset;
		}

		public int getDataset()
		{
			return miDataset;
		}

		public int getMaxSize()
		{
			return miRecord == IPTC_Record.APPLICATION ? MAX_SIZE.getOrDefault(miDataset, 0xFFFF) : 0xFFFF;
		}

		public String getName()
		{
			return miRecord == IPTC_Record.APPLICATION ? type(miDataset).getName() : "Record " + miRecord + " data set " + miDataset;
		}

		public int getRecord()
		{
			return miRecord;
		}

		public int getRepeatCount()
		{
			return isRepeatable() ? Integer.MAX_VALUE : 1;
		}

		public boolean isRepeatable()
		{
			return miRecord == IPTC_Record.APPLICATION && REPEATABLE.contains(miDataset);
		}
	}

	public static IptcEntryMetaI getEntryMeta(int iRecord, int iDataset)
	{
		return new EntryMeta(iRecord, iDataset);
	}

	private static IptcType type(int iDataset)
	{
		return Arrays.stream((IptcType[]) IptcTypes.values()).filter(t -> t.getType() == iDataset).findFirst().orElse(IptcTypes.getUnknown(iDataset));
	}

	/**
	 * @return the image's IPTC values, or null if it holds none or is neither JPEG nor TIFF
	 */
	public IPTCEntryCollection getIPTC(ImageProcOptions options) throws IOException
	{
		ImageFile file = options.getImageFile();

		if (file instanceof JpegFile)
		{
			JpegPhotoshopMetadata meta = new JpegImageParser().getPhotoshopMetadata(ByteSource.file(file.getFile()), null);
			for (IptcBlock block : meta == null ? new ArrayList<IptcBlock>() : meta.photoshopApp13Data.getRawBlocks())
				if (block.isIptcBlock())
					return IPTCEntryCollection.fromIIM(block.getBlockData());
		}
		else if (file instanceof TiffFile)
		{
			TiffImageMetadata meta = (TiffImageMetadata) new TiffImageParser().getMetadata(ByteSource.file(file.getFile()), null);
			for (TiffField field : meta == null ? new ArrayList<TiffField>() : meta.getAllFields())
				if (field.getTag() == TAG_IPTC_NAA)
					return IPTCEntryCollection.fromIIM(field.getByteArrayValue());
		}
		return null;
	}

	/**
	 * Writes the JPEG source of the parameter block to its destination with the application record's values in place
	 * of its IPTC. The data bytes are written as they are.
	 */
	public void insertIPTC(IPTCEntryCollection collection, IOParameterBlock iopb) throws IOException
	{
		List<IptcRecord> lstRecord = new ArrayList<>();
		JpegPhotoshopMetadata meta = new JpegImageParser().getPhotoshopMetadata(ByteSource.file(iopb.getSource()), null);

		for (IPTCEntry[] rgentry : collection.getEntries(IPTC_Record.APPLICATION))
			for (IPTCEntry entry : rgentry)
				if (entry.getEntryMeta().getDataset() != 0)
					// Latin-1 maps each byte to one char, which the writer turns back into the same byte
					lstRecord.add(new IptcRecord(type(entry.getEntryMeta().getDataset()), new String(entry.getData(), StandardCharsets.ISO_8859_1)));
		try (OutputStream output = new BufferedOutputStream(new FileOutputStream(iopb.getDestination())))
		{
			new JpegIptcRewriter().writeIptc(ByteSource.file(iopb.getSource()), output,
					new PhotoshopApp13Data(lstRecord, meta == null ? new ArrayList<>() : meta.photoshopApp13Data.getNonIptcBlocks()));
		}
	}
}
