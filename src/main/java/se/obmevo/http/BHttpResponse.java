package se.obmevo.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Wraps a response so that its body can be read once, as text, JSON or a file.
 */
public class BHttpResponse {
	private CloseableHttpResponse	mresponse;
	private String					mstrText;
	private File					mfileContent;

	public BHttpResponse(CloseableHttpResponse response) {
		mresponse = response;
	}

	public void close() throws IOException {
		mresponse.close();
	}

	/**
	 * Copies the body into a temporary file the first time it is asked for. Null when the
	 * response has no body.
	 */
	public File getFileContent() throws IOException {
		HttpEntity entity = mresponse.getEntity();

		if (mfileContent == null && entity != null) {
			File file = File.createTempFile("response", ".tmp");
			file.deleteOnExit();
			try (InputStream in = entity.getContent()) {
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			mfileContent = file;
		}
		return mfileContent;
	}

	public JSONObject getJSON() throws IOException {
		return new JSONObject(getRawText());
	}

	public CloseableHttpResponse getRawResponse() {
		return mresponse;
	}

	public String getRawText() throws IOException {
		if (mstrText == null) {
			HttpEntity entity = mresponse.getEntity();

			mstrText = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
		}
		return mstrText;
	}
}
