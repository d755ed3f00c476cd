// Stand-in for the IOUtils class of the commercial Imagero reader library (com.imagero.reader.tools).
package com.imagero.reader.tools;

import java.io.IOException;

import com.imagero.reader.IOParameterBlock;

public class IOUtils
{
	/**
	 * Closes what was opened on the parameter block's files; null is ignored.
	 */
	public static void closeStream(IOParameterBlock iopb) throws IOException
	{
		if (iopb != null)
			iopb.close();
	}
}
