package se.obmevo.corbit.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A component of no particular class: reads any component XML, e.g. to learn its class ID.
 */
public class SimpleWorkflowComponentModel extends AWComponentModel {
	private static final long serialVersionUID = 1L;

	@Override
	public WorkflowComponentCategoryType getCategory() {
		return WorkflowComponentCategoryType.UNDEFINED;
	}

	@Override
	public String getClassID() {
		return getModelProperty(P_CLASS_ID, "");
	}

	@Override
	public List<String> getConnectorOutputUIDs() {
		return new ArrayList<String>();
	}
}
