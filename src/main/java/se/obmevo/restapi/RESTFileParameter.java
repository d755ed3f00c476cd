package se.obmevo.restapi;

import java.io.File;

/**
 * A file sent as a multipart part under the given key.
 */
public class RESTFileParameter {
	private String	mstrKey;
	private File	mfile;

	public RESTFileParameter(String strKey, File file) {
		mstrKey = strKey;
		mfile = file;
	}

	public File getFile() {
		return mfile;
	}

	public String getKey() {
		return mstrKey;
	}
}
