/*
 * Copies, links or moves file items, choosing the way by whether each side has a local file. When
 * both sides are local, it makes a symbolic link or uses Files.copy. When only the source is
 * local, it streams into the destination's output stream. A move first tries a rename and
 * otherwise copies and then deletes the source. Each step is reported to the optional LogListener
 * at FINER.
 */
package se.obmevo.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;

import se.obmevo.IFileItem;
import se.obmevo.LogListener;

/**
 * Copying and moving file items, local or remote.
 */
public class LFileUtil {
	public static boolean copy(IFileItem fileSource, IFileItem fileDestination) throws IOException {
		// This is a plain copy that makes no link, keeps the source and logs nothing.
		return copy(fileSource, fileDestination, false, false, null);
	}

	/**
	 * Copies the source to the destination, or with fLink links the destination to the source.
	 * With fDeleteSource the source is deleted after the copy, which makes it a move.
	 */
	public static boolean copy(IFileItem fileSource, IFileItem fileDestination, boolean fLink, boolean fDeleteSource, LogListener logger) throws IOException {
		File fileLocalSource = fileSource.getLocalFile();
		File fileLocalDestination = fileDestination.getLocalFile();
		// A link needs both local files. With fLink set but a non-local side, the call falls
		// through to copying or streaming.
		if (fLink && fileLocalSource != null && fileLocalDestination != null) {
			// createSymbolicLink fails when the target already exists, hence the delete first. The
			// link stores the absolute source path, so it does not depend on the current folder.
			Files.deleteIfExists(fileLocalDestination.toPath());
			Files.createSymbolicLink(fileLocalDestination.toPath(), fileLocalSource.getAbsoluteFile().toPath());
			log(logger, "Linked " + fileDestination.getFilePath() + " to " + fileSource.getFilePath());
		} else if (fileLocalSource != null && fileLocalDestination != null) {
			if (fileLocalDestination.getParentFile() != null) fileLocalDestination.getParentFile().mkdirs();
			Files.copy(fileLocalSource.toPath(), fileLocalDestination.toPath(), StandardCopyOption.REPLACE_EXISTING);
			log(logger, "Copied " + fileSource.getFilePath() + " to " + fileDestination.getFilePath());
		} else {
			// Streaming needs a local source. A remote source throws here whatever the destination
			// is.
			if (fileLocalSource == null) throw new IOException("No local file for " + fileSource.getFilePath());
			// Try-with-resources closes both streams even when the transfer throws.
			try (InputStream input = Files.newInputStream(fileLocalSource.toPath()); OutputStream output = fileDestination.outputStream(false)) {
				input.transferTo(output);
			}
			log(logger, "Streamed " + fileSource.getFilePath() + " to " + fileDestination.getFilePath());
		}
		// The source is deleted only after a successful copy, since any failure above throws. A
		// failed delete returns false and leaves the copy in place.
		if (fDeleteSource && !fileSource.deleteFile()) {
			log(logger, "Could not delete " + fileSource.getFilePath() + " after copying it");
			return false;
		}
		return true;
	}

	/**
	 * Moves the source to the destination: renamed when both are local, else copied and deleted.
	 */
	public static boolean move(IFileItem fileSource, IFileItem fileDestination, boolean fLink, LogListener logger) throws IOException {
		File fileLocalSource = fileSource.getLocalFile();
		File fileLocalDestination = fileDestination.getLocalFile();
		// With fLink set, the rename is skipped and the item is copied and then deleted.
		if (!fLink && fileLocalSource != null && fileLocalDestination != null) {
			if (fileLocalDestination.getParentFile() != null) fileLocalDestination.getParentFile().mkdirs();
			Files.move(fileLocalSource.toPath(), fileLocalDestination.toPath(), StandardCopyOption.REPLACE_EXISTING);
			log(logger, "Moved " + fileSource.getFilePath() + " to " + fileDestination.getFilePath());
			return true;
		}
		// The result is false only when the source could not be deleted after copying.
		return copy(fileSource, fileDestination, false, true, logger);
	}

	private static void log(LogListener logger, String strMessage) {
		// Without a listener, messages are dropped.
		if (logger != null) logger.log(Level.FINER, strMessage);
	}
}
