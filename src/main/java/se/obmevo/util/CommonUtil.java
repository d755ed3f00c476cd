package se.obmevo.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

/**
 * Time formatting, sizes, IDs, connection checks and commands.
 */
public class CommonUtil {
	private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB" };

	/**
	 * A random ID of hex characters of the given length (at most 32).
	 */
	public static String createUUID(int iLength) {
		String str = UUID.randomUUID().toString().replace("-", "");
		return str.substring(0, Math.min(Math.max(iLength, 0), str.length()));
	}

	/**
	 * The size as value and unit, in steps of 1024: 1536 gives ["1.5", "KB"].
	 */
	public static String[] fileSize(long lSize) {
		double d = lSize;
		int i = 0;
		while (Math.abs(d) >= 1024 && i < SIZE_UNITS.length - 1) {
			d /= 1024;
			i++;
		}
		return new String[] { new DecimalFormat(i == 0 ? "0" : "0.#").format(d), SIZE_UNITS[i] };
	}

	public static Preferences getPreferences(Class<?> cls) {
		return Preferences.userNodeForPackage(cls);
	}

	public static String getTime(String strFormat) {
		return getTime(System.currentTimeMillis(), strFormat);
	}

	public static String getTime(long lTime, String strFormat) {
		return new SimpleDateFormat(strFormat).format(new Date(lTime));
	}

	public static String getTime(Date date, String strFormat) {
		return date == null ? "" : new SimpleDateFormat(strFormat).format(date);
	}

	/**
	 * Whether a TCP connection to the host and port opens within the timeout (ms).
	 */
	public static boolean isConnectionOk(String strHost, int iPort, int iTimeout) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(strHost, iPort), iTimeout);
			return true;
		} catch (IOException | IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Runs the command, logs its output and returns its exit value.
	 */
	public static int runCommand(Logger logger, String[] rgstrCommand) throws IOException, InterruptedException {
		Process process = new ProcessBuilder(rgstrCommand).redirectErrorStream(true).start();
		StringBuilder sb = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
			String strLine;
			while ((strLine = reader.readLine()) != null) sb.append(strLine).append('\n');
		}
		int iExit = process.waitFor();
		if (logger != null) logger.log(iExit == 0 ? Level.INFO : Level.WARNING, String.join(" ", rgstrCommand) + " (exit " + iExit + ")\n" + sb);
		return iExit;
	}
}
