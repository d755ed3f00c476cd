/*
 * Pairs each portfolio API operation with its string identifier and the HTTP verb used to call it.
 * parse maps an identifier back to its constant by exact match and returns null when none matches.
 */
package se.obmevo.corbit.common.portfolio;

import se.obmevo.http.HttpMethod;

public enum PortfolioMethod {
	ASSET("asset", HttpMethod.POST),
	ASSET_DERIVATIVE("assetDerivative", HttpMethod.GET),
	ASSET_ORIGINAL("assetOriginal", HttpMethod.GET),
	CATALOG("catalog", HttpMethod.GET),
	FIELD_DEFINITION("fieldDefinition", HttpMethod.GET),
	JOB_GET_ERROR_DETAILS("jobGetErrorDetails", HttpMethod.GET),
	JOB_GET_STATUS("jobGetStatus", HttpMethod.GET),
	JOB_RUN("jobRun", HttpMethod.POST),
	LOGIN("login", HttpMethod.POST),
	LOGOUT("logout", HttpMethod.POST),
	PUBLIC_KEY("publicKey", HttpMethod.GET),
	UPDATE_FIELD_VALUES("updateFieldValues", HttpMethod.POST);
	
	private String		mstrID;
	private HttpMethod	mMethodHttp;
	
	
	private PortfolioMethod(String strID, HttpMethod methodHttp) {
		mstrID = strID;
		mMethodHttp = methodHttp;
	}
	
	
	public HttpMethod getHttpMethod() {
		return mMethodHttp;
	}
	
	
	public String getID() {
		return mstrID;
	}
	
	
	public static PortfolioMethod parse(String strID) {
		for (PortfolioMethod item : PortfolioMethod.values()) {
			if (item.getID().equals(strID)) return item;
		}
		return null;
	}
}
