// Stand-in for the TiffFile class of the commercial Imagero reader library (com.imagero.reader.tiff).
package com.imagero.reader.tiff;

import java.io.File;
import java.io.RandomAccessFile;

import com.imagero.reader.ImageFile;

/**
 * A TIFF file.
 */
public class TiffFile extends ImageFile
{
	public TiffFile(File file, RandomAccessFile input)
	{
		super(file, input);
	}
}
