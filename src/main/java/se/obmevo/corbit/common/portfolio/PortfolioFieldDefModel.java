/*
 * parseFromJSON reads the common id and name, then stores the value type and the multi-valued flag
 * as string properties, which getType and isMultiValued turn back into an enum and a boolean.
 */
package se.obmevo.corbit.common.portfolio;

import org.json.JSONObject;

/**
 * A field definition of a Portfolio catalog: its name, value type and whether it holds a list.
 */
public class PortfolioFieldDefModel extends APortfolioModel {
	private static final long	serialVersionUID	= 1L;
	private static final String	P_TYPE				= "valueType";
	private static final String	P_MULTI_VALUED		= "multiValued";

	public static PortfolioFieldDefModel parseFromJSON(JSONObject json) {
		PortfolioFieldDefModel data = (PortfolioFieldDefModel) PortfolioPropertyUtil.parseFromJSON(new PortfolioFieldDefModel(), json);

		// A missing valueType is stored as "unknown", and getType also maps any text it does not
		// recognise to UNKNOWN.
		data.setModelProperty(P_TYPE, json.optString("valueType", PortfolioFieldDefType.UNKNOWN.getValue()), false);
		data.setModelProperty(P_MULTI_VALUED, String.valueOf(json.optBoolean("multiValued", false)), false);
		return data;
	}

	public PortfolioFieldDefType getType() {
		return PortfolioFieldDefType.parse(getModelProperty(P_TYPE, ""));
	}

	public boolean isMultiValued() {
		// Only the exact text "true" counts; parseFromJSON always writes either "true" or "false".
		return "true".equals(getModelProperty(P_MULTI_VALUED, "false"));
	}

	@Override
	public String toString() {
		return getName();
	}
}
