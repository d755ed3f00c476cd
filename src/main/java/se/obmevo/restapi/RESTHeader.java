package se.obmevo.restapi;

/**
 * A request header of a REST call.
 */
public class RESTHeader {
	private String mstrName;
	private String mstrValue;

	public RESTHeader(String strName, String strValue) {
		mstrName = strName;
		mstrValue = strValue;
	}

	public String getName() {
		return mstrName;
	}

	public String getValue() {
		return mstrValue;
	}
}
