package se.obmevo;

import java.io.File;
import java.util.logging.Level;

/**
 * The folders and the log level a program keeps in its settings.
 */
public interface FolderManager {
	public File getLogFolder();

	public Level getLogLevel();

	public String getTempFilePrefix();

	public File getTempFolder();
}
