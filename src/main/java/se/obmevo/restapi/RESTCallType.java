package se.obmevo.restapi;

/**
 * HTTP verb of a REST call. POST and PUT carry a body, sent either as JSON or as multipart form.
 */
public enum RESTCallType {
	NONE(""),
	GET("GET"),
	POST("POST"),
	PUT("PUT"),
	DELETE("DELETE");

	private String mstrValue;

	private RESTCallType(String strValue) {
		mstrValue = strValue;
	}

	public String getValue() {
		return mstrValue;
	}

	public boolean isMultipartEnabled() {
		return this == POST || this == PUT;
	}

	/**
	 * NONE for an unknown or null value.
	 */
	public static RESTCallType parse(String strValue) {
		for (RESTCallType type : values()) {
			if (type.getValue().equals(strValue)) return type;
		}
		return NONE;
	}
}
