/*
 * Reuses the file-size restriction pane and supplies only the label text key restrictionFileSize
 * and the stored ID "fileSize".
 */
package se.obmevo.corbit.client.workflowcomponent.filter.setup.restriction;

import se.obmevo.util.TextUtil;

public class RestrictionPaneFileSize extends ARestrictionPaneFileSize {

	/**
	 * {@inheritDoc}
	 */
	public String getHumanName() {
		return TextUtil.get("restrictionFileSize");
	}

	/**
	 * {@inheritDoc}
	 */
	public String getRestrictionID() {
		return "fileSize";
	}

}
