package se.obmevo.corbit.common.wcomponent.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.CorbitConstants;
import se.obmevo.corbit.common.XMPInsertModel;

/**
 * XMP action: writes the listed XMP edits into the source file with ExifTool, saved at the
 * destination.
 */
public class ActionXMPModel extends AWorkflowActionModel {
	private static final long serialVersionUID = 1L;

	// Property persist names

	public static final String P_EDIT_XMPLIST = "editXMPList";

	@Override
	public String getClassID() {
		return CorbitConstants.WCMP_ACTION_XMP;
	}

	public List<XMPInsertModel> getEdits() {
		return getList(P_EDIT_XMPLIST);
	}

	@Override
	public List<String> getExternalToolsNeeded() {
		return new ArrayList<String>(Arrays.asList("exiftool"));
	}
}
