// Stand-in for the ImageProcOptions class of the commercial Imagero reader library (com.imagero.reader).
package com.imagero.reader;

import java.io.IOException;
import java.io.RandomAccessFile;

import com.imagero.reader.jpeg.JpegFile;
import com.imagero.reader.tiff.TiffFile;

/**
 * Opens the source file of a parameter block and tells its format from its first bytes: JPEG or TIFF.
 */
public class ImageProcOptions
{
	private final ImageFile mfile;

	public ImageProcOptions(IOParameterBlock iopb) throws IOException
	{
		RandomAccessFile input = new RandomAccessFile(iopb.getSource(), "r");
		byte[] rgb = new byte[4];
		boolean fRead;

		iopb.opened(input);
		fRead = input.read(rgb) == 4;
		if (fRead && (rgb[0] & 0xFF) == 0xFF && (rgb[1] & 0xFF) == 0xD8)
			mfile = new JpegFile(iopb.getSource(), input);
		else if (fRead && (rgb[0] == 'I' && rgb[1] == 'I' && rgb[2] == 42 && rgb[3] == 0 || rgb[0] == 'M' && rgb[1] == 'M' && rgb[2] == 0 && rgb[3] == 42))
			mfile = new TiffFile(iopb.getSource(), input);
		else
			mfile = null;
	}

	/**
	 * @return the JPEG or TIFF file, or null for another format
	 */
	public ImageFile getImageFile()
	{
		return mfile;
	}

	/**
	 * @return what reads the image: here the image file itself
	 */
	public ImageFile getImageReader()
	{
		return mfile;
	}
}
