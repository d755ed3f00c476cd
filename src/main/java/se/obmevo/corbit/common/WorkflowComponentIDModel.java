package se.obmevo.corbit.common;

import se.obmevo.core.APropertyModel;

/**
 * Names one component placed in a workflow map: the component (VCID), its instance in the map
 * (VIID) and its class ID.
 */
public class WorkflowComponentIDModel extends APropertyModel {
	private static final long serialVersionUID = 1L;

	// Property persist names

	public static final String P_VCID = "VCID";
	public static final String P_VIID = "VIID";
	public static final String P_CLASS_ID = "classID";

	public WorkflowComponentIDModel() {
	}

	public WorkflowComponentIDModel(String strVCID, String strVIID, String strClassID) {
		setVCID(strVCID);
		setVIID(strVIID);
		setClassID(strClassID);
	}

	public String getClassID() {
		return getModelProperty(P_CLASS_ID, "");
	}

	public String getVCID() {
		return getModelProperty(P_VCID, "");
	}

	public String getVIID() {
		return getModelProperty(P_VIID, "");
	}

	public void setClassID(String strClassID) {
		setModelProperty(P_CLASS_ID, strClassID, false);
	}

	public void setVCID(String strVCID) {
		setModelProperty(P_VCID, strVCID, false);
	}

	public void setVIID(String strVIID) {
		setModelProperty(P_VIID, strVIID, false);
	}
}
