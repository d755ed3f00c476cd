/*
 * Builds outgoing multipart form posts with Apache HttpClient's MultipartEntityBuilder:
 * createEntityBuilder makes the builder, the add methods append parts to it, and each step writes
 * a FINER line to the optional logger.
 */
package se.obmevo.www;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import se.obmevo.LogListener;

/**
 * Building multipart form posts; each part added is logged to the given logger (if any).
 */
public class LHttpUtil {
	public static void addHttpFileParameter(MultipartEntityBuilder entity, String strKey, File file, LogListener logger) {
		// The file is sent as application/octet-stream under its own name, whatever its content.
		entity.addBinaryBody(strKey, file, ContentType.APPLICATION_OCTET_STREAM, file.getName());
		if (logger != null) logger.log(Level.FINER, "Post parameter " + strKey + ": file " + file.getPath());
	}

	public static void addHttpTextParameter(MultipartEntityBuilder entity, String strKey, String strValue, LogListener logger) {
		// A null value is sent as an empty part; only the key is logged, never the value.
		entity.addTextBody(strKey, strValue == null ? "" : strValue, ContentType.create("text/plain", StandardCharsets.UTF_8));
		if (logger != null) logger.log(Level.FINER, "Post parameter " + strKey);
	}

	public static MultipartEntityBuilder createEntityBuilder(LogListener logger) {
		MultipartEntityBuilder entity = MultipartEntityBuilder.create();
		entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		entity.setCharset(StandardCharsets.UTF_8);
		if (logger != null) logger.log(Level.FINER, "Creates multipart post");
		return entity;
	}
}
