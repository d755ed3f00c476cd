package se.obmevo.restapi;

/**
 * A text parameter of a REST call; a null mime type means plain text.
 */
public class RESTParameter {
	private String mstrKey;
	private String mstrValue;
	private String mstrMimeType;

	public RESTParameter(String strKey, String strValue, String strMimeType) {
		mstrKey = strKey;
		mstrValue = strValue;
		mstrMimeType = strMimeType;
	}

	public String getKey() {
		return mstrKey;
	}

	public String getMimeType() {
		return mstrMimeType == null ? "text/plain" : mstrMimeType;
	}

	public String getValue() {
		return mstrValue;
	}
}
