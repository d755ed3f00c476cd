// Stand-in for the IOParameterBlock class of the commercial Imagero reader library (com.imagero.reader).
package com.imagero.reader;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The image file to read, the file to write the result to, and the inputs opened on them until closed.
 */
public class IOParameterBlock implements Closeable
{
	private final File mfileSource;
	private File mfileDestination;
	private final List<Closeable> mlstOpen = new ArrayList<>();

	public IOParameterBlock(File fileSource)
	{
		mfileSource = fileSource;
	}

	/**
	 * Closes what was opened on the files.
	 */
	@Override
	public void close() throws IOException
	{
		for (Closeable c : mlstOpen)
			c.close();
		mlstOpen.clear();
	}

	public File getDestination()
	{
		return mfileDestination;
	}

	public File getSource()
	{
		return mfileSource;
	}

	/**
	 * Keeps an input opened on the files, for close().
	 */
	void opened(Closeable c)
	{
		mlstOpen.add(c);
	}

	public void setDestination(File fileDestination)
	{
		mfileDestination = fileDestination;
	}
}
