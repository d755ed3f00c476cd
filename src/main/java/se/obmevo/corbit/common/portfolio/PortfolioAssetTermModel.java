package se.obmevo.corbit.common.portfolio;

import se.obmevo.core.AVersionModel;

/**
 * One term of an asset query: a field, an operator and the value (several values separated by
 * "|"). Field and value may hold macros.
 */
public class PortfolioAssetTermModel extends AVersionModel {
	private static final long	serialVersionUID	= 1L;
	private static final String	P_FIELD_NAME		= "fieldName";
	private static final String	P_OPERATOR			= "operator";
	private static final String	P_TERM_VALUE		= "termValue";

	public String getFieldName() {
		return getModelProperty(P_FIELD_NAME, "");
	}

	/**
	 * Null when no operator is chosen.
	 */
	public PortfolioQueryOperator getOperator() {
		return PortfolioQueryOperator.parse(getModelProperty(P_OPERATOR, ""));
	}

	public String getTermValue() {
		return getModelProperty(P_TERM_VALUE, "");
	}

	public void setFieldName(String strName) {
		setModelProperty(P_FIELD_NAME, strName, false);
	}

	public void setOperator(PortfolioQueryOperator operator) {
		setModelProperty(P_OPERATOR, operator == null ? "" : operator.getValue(), false);
	}

	public void setTermValue(String strValue) {
		setModelProperty(P_TERM_VALUE, strValue, false);
	}
}
