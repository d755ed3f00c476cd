package se.obmevo.corbit.common;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;

/**
 * Base of the workflow filters: the restrictions an item is checked against and the pass,
 * no-pass and pass-on outputs.
 */
public abstract class AWorkflowFilterModel extends AWComponentModel implements IWorkflowFilterModel {
	private static final long serialVersionUID = 1L;

	// Property persist names

	public static final String P_RESTRICTION_LIST = "restrictionList";
	public static final String P_ALL_RESTRICTIONS_MUST_MATCH = "allRestrictionsMustMatch";
	public static final String P_HANDLE_INVISIBLE = "handleInvisible";

	// Connector UIDs

	public static final String CONNECTOR_PASS = "pass";
	public static final String CONNECTOR_NO_PASS = "noPass";

	@Override
	public WorkflowComponentCategoryType getCategory() {
		return WorkflowComponentCategoryType.FILTER;
	}

	@Override
	public String getConnectorNoPassUID() {
		return CONNECTOR_NO_PASS;
	}

	@Override
	public List<String> getConnectorOutputUIDs() {
		List<String> lst = new ArrayList<String>();
		lst.add(getConnectorPassonUID());
		lst.add(getConnectorPassUID());
		lst.add(getConnectorNoPassUID());
		return lst;
	}

	@Override
	public String getConnectorPassonUID() {
		return CONNECTOR_PASSON;
	}

	@Override
	public String getConnectorPassUID() {
		return CONNECTOR_PASS;
	}

	/**
	 * Returns the restrictions, checked in list order.
	 */
	public ObservableList<FilterRestrictionModel> getRestrictions() {
		return getList(P_RESTRICTION_LIST);
	}

	/**
	 * Returns whether every restriction must pass (true, the default) or one is enough.
	 */
	public boolean isAllRestrictionsMustMatch() {
		return "true".equals(getModelProperty(P_ALL_RESTRICTIONS_MUST_MATCH, "true"));
	}

	/**
	 * Returns whether hidden files and folders are filtered like others (otherwise they do not
	 * pass).
	 */
	public boolean isHandlingInvisible() {
		return "true".equals(getModelProperty(P_HANDLE_INVISIBLE, "false"));
	}

	public void setAllRestrictionsMustMatch(boolean fAll) {
		setModelProperty(P_ALL_RESTRICTIONS_MUST_MATCH, fAll ? "true" : "false", false);
	}

	public void setHandleInvisible(boolean fHandle) {
		setModelProperty(P_HANDLE_INVISIBLE, fHandle ? "true" : "false", false);
	}
}
