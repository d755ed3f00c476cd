// Stand-in for the TiffUtils class of the commercial Imagero reader library (com.imagero.reader.tiff); it rewrites the
// TIFF with Apache Commons Imaging.
package com.imagero.reader.tiff;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.apache.commons.imaging.bytesource.ByteSource;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.TiffImageParser;
import org.apache.commons.imaging.formats.tiff.constants.TiffDirectoryType;
import org.apache.commons.imaging.formats.tiff.fieldtypes.AbstractFieldType;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoUndefineds;
import org.apache.commons.imaging.formats.tiff.write.TiffImageWriterLossless;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputField;

import com.imagero.reader.IOParameterBlock;
import com.imagero.reader.iptc.IPTC;
import com.imagero.reader.iptc.IPTCEntryCollection;

public class TiffUtils
{
	/**
	 * Writes the TIFF to the parameter block's destination with the values, all records, as its IPTC-NAA tag in the
	 * image file directory of that index.
	 */
	public void insertIPTC(IPTCEntryCollection collection, TiffFile tiff, int iIFD, IOParameterBlock iopb) throws IOException
	{
		byte[] rgbSource = Files.readAllBytes(tiff.getFile().toPath());
		byte[] rgbIIM = collection.toIIM();
		TiffOutputSet set = ((TiffImageMetadata) new TiffImageParser().getMetadata(ByteSource.array(rgbSource), null)).getOutputSet();
		TiffOutputDirectory dir = set.findDirectory(iIFD);

		dir.removeField(IPTC.TAG_IPTC_NAA);
		dir.add(new TiffOutputField(IPTC.TAG_IPTC_NAA, new TagInfoUndefineds("IPTC-NAA", IPTC.TAG_IPTC_NAA, -1, TiffDirectoryType.TIFF_DIRECTORY_ROOT),
				AbstractFieldType.UNDEFINED, rgbIIM.length, rgbIIM));
		try (OutputStream output = new BufferedOutputStream(new FileOutputStream(iopb.getDestination())))
		{
			new TiffImageWriterLossless(set.byteOrder, rgbSource).write(output, set);
		}
	}
}
