package se.obmevo.util;

/**
 * The operating system the program runs on.
 */
public class OSUtil {
	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

	public static boolean isMacOSX() {
		return OS_NAME.startsWith("mac");
	}

	public static boolean isWindows() {
		return OS_NAME.startsWith("windows");
	}
}
