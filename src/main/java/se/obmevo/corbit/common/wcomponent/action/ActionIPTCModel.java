package se.obmevo.corbit.common.wcomponent.action;

import java.util.List;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.CorbitConstants;
import se.obmevo.corbit.common.IPTCInsertModel;

/**
 * IPTC action: writes the listed IPTC edits into the source image, saved at the destination.
 */
public class ActionIPTCModel extends AWorkflowActionModel {
	private static final long serialVersionUID = 1L;

	// Property persist names

	public static final String P_EDIT_LIST = "editList";
	public static final String P_ENCODING = "encoding";

	@Override
	public String getClassID() {
		return CorbitConstants.WCMP_ACTION_IPTC;
	}

	public List<IPTCInsertModel> getEdits() {
		return getList(P_EDIT_LIST);
	}

	public String getEncoding() {
		return getModelProperty(P_ENCODING, "UTF-8");
	}

	public void setEncoding(String str) {
		setModelProperty(P_ENCODING, str, false);
	}
}
