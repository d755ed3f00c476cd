/*
 * Wraps file operations for callers. Temp files, deletion, the hidden check and moving are handed
 * to LUtil. Text and byte writes all go through one private helper, which creates missing parent
 * folders and then either appends or replaces the content. Reading decodes the whole file as
 * UTF-8.
 */
package se.obmevo.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import se.obmevo.core.LUtil;

/**
 * Reading, writing, moving and deleting files.
 */
public class FileUtil {
	public static File createTempFile(String strPrefix, String strSuffix) throws IOException {
		return LUtil.createTempFile(strPrefix, strSuffix);
	}

	/**
	 * Deletes the file, or the folder with all it holds.
	 */
	public static boolean delete(File file) {
		return LUtil.delete(file, null);
	}

	public static boolean isHidden(File file) {
		return LUtil.isHidden(file);
	}

	public static void move(File fileSource, File fileDestination) throws IOException {
		// LUtil.move reports failure only as false, so it is turned into an IOException naming
		// both paths, and a failed move cannot go unnoticed.
		if (!LUtil.move(fileSource, fileDestination)) throw new IOException("Could not move " + fileSource + " to " + fileDestination);
	}

	/**
	 * The file's text, read as UTF-8.
	 */
	public static String readFile(File file) throws IOException {
		// The whole file is held in memory at once, so very large files cost heap in full.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public static void writeFile(Path path, String strText, boolean fAppend) throws IOException {
		writeFile(path, strText, StandardCharsets.UTF_8, fAppend);
	}

	public static void writeFile(Path path, String strText, Charset charset, boolean fAppend) throws IOException {
		writeBytes(path, strText.getBytes(charset), fAppend);
	}

	public static void writeFileBytes(File file, byte[] rgb, boolean fAppend) throws IOException {
		writeBytes(file.toPath(), rgb, fAppend);
	}

	private static void writeBytes(Path path, byte[] rgb, boolean fAppend) throws IOException {
		// A bare name has no parent, so it is written in the current folder and no folder is
		// created.
		if (path.getParent() != null) Files.createDirectories(path.getParent());
		// Appending with CREATE starts a missing file. Otherwise TRUNCATE_EXISTING drops the old
		// content, so writing a shorter text leaves no tail of the earlier one.
		Files.write(path, rgb, fAppend ? new StandardOpenOption[] { StandardOpenOption.CREATE, StandardOpenOption.APPEND }
			: new StandardOpenOption[] { StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE });
	}
}
