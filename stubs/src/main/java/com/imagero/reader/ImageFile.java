// Part of the stand-in for the commercial Imagero reader library (com.imagero.reader): the common type of the image
// files that ImageProcOptions recognises.
package com.imagero.reader;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An image file and the input it is read through.
 */
public abstract class ImageFile implements Closeable
{
	private final File mfile;
	private final RandomAccessFile minput;

	protected ImageFile(File file, RandomAccessFile input)
	{
		mfile = file;
		minput = input;
	}

	@Override
	public void close() throws IOException
	{
		minput.close();
	}

	public File getFile()
	{
		return mfile;
	}

	public RandomAccessFile getInput()
	{
		return minput;
	}
}
