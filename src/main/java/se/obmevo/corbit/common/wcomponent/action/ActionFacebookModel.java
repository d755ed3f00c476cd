/*
 * Holds a Facebook action's settings as string properties: caption, destination ID, handling type,
 * server host and whether to publish immediately. Getters read each property with a default and
 * setters write it back, the handling type as its getValue() text and the publish flag as "true"
 * or "false".
 */
package se.obmevo.corbit.common.wcomponent.action;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.CorbitConstants;
import se.obmevo.corbit.common.FacebookHandlingType;

/**
 * Facebook action. Unfinished in this version: it keeps its setup.
 */
public class ActionFacebookModel extends AWorkflowActionModel {
	private static final long serialVersionUID = 1L;

	// Property persist names

	public static final String P_CAPTION = "caption";
	public static final String P_DESTINATION_ID = "destinationID";
	public static final String P_HANDLING_TYPE = "handlingType";
	public static final String P_PUBLISH_IMMEDIATELY = "publishImmediately";
	public static final String P_SERVER_HOST = "serverHost";

	public String getCaption() {
		return getModelProperty(P_CAPTION, "");
	}

	@Override
	public String getClassID() {
		return CorbitConstants.WCMP_ACTION_FACEBOOK;
	}

	public String getDestinationID() {
		return getModelProperty(P_DESTINATION_ID, "");
	}

	public FacebookHandlingType getHandlingType() {
		// An absent property is parsed from the empty string, and the parse result is returned
		// with no substitute value.
		return FacebookHandlingType.parse(getModelProperty(P_HANDLING_TYPE, ""));
	}

	public String getServerHost() {
		return getModelProperty(P_SERVER_HOST, "");
	}

	public boolean isPublishImmediately() {
		// Publishing immediately is off unless the stored text is exactly "true".
		return "true".equals(getModelProperty(P_PUBLISH_IMMEDIATELY, "false"));
	}

	public void setCaption(String str) {
		setModelProperty(P_CAPTION, str, false);
	}

	public void setDestinationID(String str) {
		setModelProperty(P_DESTINATION_ID, str, false);
	}

	public void setHandlingType(FacebookHandlingType value) {
		setModelProperty(P_HANDLING_TYPE, value == null ? null : value.getValue(), false);
	}

	public void setPublishImmediately(boolean f) {
		setModelProperty(P_PUBLISH_IMMEDIATELY, f ? "true" : "false", false);
	}
}
