/*
 * Holds a REST action's settings as model properties: the target URI, call type, MIME type, header
 * and parameter lists, and the bucket key that receives the result. String getters pass an empty
 * string as the default, and the call type is parsed from its stored value string.
 */
package se.obmevo.corbit.common.wcomponent.action;

import java.util.List;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.CorbitConstants;
import se.obmevo.corbit.common.RESTHeaderModel;
import se.obmevo.corbit.common.RESTParameterModel;
import se.obmevo.restapi.RESTCallType;

/**
 * REST action: calls a URI with its headers and parameters and keeps the result in a bucket.
 */
public class ActionRESTModel extends AWorkflowActionModel {
	private static final long serialVersionUID = 1L;

	// Property persist names

	public static final String P_CALL_MIME_TYPE = "callMimeType";
	public static final String P_CALL_TYPE = "callType";
	public static final String P_HEADER_LIST = "headerList";
	public static final String P_PARAMETER_LIST = "parameterList";
	public static final String P_RESULT_BUCKET_KEY = "resultBucketKey";
	public static final String P_URI = "uri";

	public String getCallMimeType() {
		return getModelProperty(P_CALL_MIME_TYPE, "");
	}

	public RESTCallType getCallType() {
		// Returns whatever parse yields for the stored string, with no default substituted, so an
		// unset call type is left entirely to parse.
		return RESTCallType.parse(getModelProperty(P_CALL_TYPE, ""));
	}

	@Override
	public String getClassID() {
		return CorbitConstants.WCMP_ACTION_REST;
	}

	public List<RESTHeaderModel> getHeaders() {
		return getList(P_HEADER_LIST);
	}

	public List<RESTParameterModel> getParameters() {
		return getList(P_PARAMETER_LIST);
	}

	public String getResultBucketKey() {
		// An unset key reads as an empty string.
		return getModelProperty(P_RESULT_BUCKET_KEY, "");
	}

	public String getURI() {
		return getModelProperty(P_URI, "");
	}

	public void setCallMimeType(String str) {
		setModelProperty(P_CALL_MIME_TYPE, str, false);
	}

	public void setCallType(RESTCallType value) {
		// A null call type is stored as null; otherwise its value string is stored for getCallType
		// to parse.
		setModelProperty(P_CALL_TYPE, value == null ? null : value.getValue(), false);
	}

	public void setResultBucketKey(String str) {
		setModelProperty(P_RESULT_BUCKET_KEY, str, false);
	}

	public void setURI(String str) {
		setModelProperty(P_URI, str, false);
	}
}
