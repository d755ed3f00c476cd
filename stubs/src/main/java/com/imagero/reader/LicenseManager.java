// Stand-in for the licence installer of the commercial Imagero reader library (com.imagero.reader). The replacement
// works on Apache Commons Imaging, which needs no licence, so the data handed in is not read.
package com.imagero.reader;

public class LicenseManager
{
	public static void install(Object licence)
	{
	}
}
