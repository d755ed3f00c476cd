package se.obmevo.ui;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;

import se.obmevo.util.LogUtil;

/**
 * Helpers for the desktop the client runs on.
 */
public class LGUtil
{
	/**
	 * Opens the URL in the default browser; a desktop without one only logs the failure.
	 */
	public static void showURL(String strURL)
	{
		new Thread(() -> {
			try
			{
				if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
					Desktop.getDesktop().browse(new URI(strURL));
				else
					new ProcessBuilder("xdg-open", strURL).start();
			}
			catch (IOException | URISyntaxException | UnsupportedOperationException e)
			{
				LogUtil.log(Level.WARNING, new Object[] { "Could not open " + strURL, e });
			}
		}, "Show URL").start();
	}
}
