package se.obmevo.corbit.common.portfolio;

import se.obmevo.core.AVersionModel;

/**
 * One change of an asset update: what to do with a field, the value to replace or delete and the
 * new value (several values separated by "|"). Texts may hold macros.
 */
public class PortfolioAssetChangeActionModel extends AVersionModel {
	private static final long	serialVersionUID	= 1L;
	private static final String	P_ACTION			= "action";
	private static final String	P_FIELD_NAME		= "fieldName";
	private static final String	P_EXISTING_VALUE	= "existingValue";
	private static final String	P_NEW_VALUE			= "newValue";

	/**
	 * Null when no action is chosen.
	 */
	public PortfolioFieldValueChangeAction getAction() {
		String strAction = getModelProperty(P_ACTION, null);

		return strAction == null ? null : PortfolioFieldValueChangeAction.parse(strAction);
	}

	public String getExistingValue() {
		return getModelProperty(P_EXISTING_VALUE, "");
	}

	public String getFieldName() {
		return getModelProperty(P_FIELD_NAME, "");
	}

	public String getNewValue() {
		return getModelProperty(P_NEW_VALUE, "");
	}

	public void setAction(PortfolioFieldValueChangeAction action) {
		setModelProperty(P_ACTION, action == null ? null : action.getValue(), false);
	}

	public void setExistingValue(String strValue) {
		setModelProperty(P_EXISTING_VALUE, strValue, false);
	}

	public void setFieldName(String strName) {
		setModelProperty(P_FIELD_NAME, strName, false);
	}

	public void setNewValue(String strValue) {
		setModelProperty(P_NEW_VALUE, strValue, false);
	}
}
