// Stand-in for the JpegFile class of the commercial Imagero reader library (com.imagero.reader.jpeg).
package com.imagero.reader.jpeg;

import java.io.File;
import java.io.RandomAccessFile;

import com.imagero.reader.ImageFile;

/**
 * A JPEG file.
 */
public class JpegFile extends ImageFile
{
	public JpegFile(File file, RandomAccessFile input)
	{
		super(file, input);
	}
}
