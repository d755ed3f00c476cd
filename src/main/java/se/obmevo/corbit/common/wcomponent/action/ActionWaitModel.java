/*
 * Stores a wait action's two compared values, their date formats, the comparison and the timeout
 * as string model properties. It also declares the two extra outputs the action can leave by.
 */
package se.obmevo.corbit.common.wcomponent.action;

import java.util.Arrays;
import java.util.List;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.Comparison;
import se.obmevo.corbit.common.CorbitConstants;
import se.obmevo.corbit.common.WorkflowConnectorBase;

/**
 * Wait action: waits until two values (macros rendered) meet the comparison, or the timeout in
 * seconds passes (0 waits without end).
 */
public class ActionWaitModel extends AWorkflowActionModel {
	private static final long serialVersionUID = 1L;

	// Property persist names

	public static final String P_COMPARISON = "comparison";
	public static final String P_DATE_FORMAT1 = "dateFormat1";
	public static final String P_DATE_FORMAT2 = "dateFormat2";
	public static final String P_TIMEOUT = "timeout";
	public static final String P_VALUE1 = "value1";
	public static final String P_VALUE2 = "value2";

	/**
	 * The outputs taken when the condition is met and when the timeout passes first.
	 */
	@Override
	public List<WorkflowConnectorBase> getAdditionalOutputs() {
		// Builds a new fixed-size list on each call, so callers cannot add to it. The first entry
		// is the output for a met condition and the second is the one for timing out.
		return Arrays.asList(new WorkflowConnectorBase("conditionOk", "pass", "tooltip.waitConditionOk"),
				new WorkflowConnectorBase("conditionNotOk", "no-pass", "tooltip.waitConditionNotOk"));
	}

	@Override
	public String getClassID() {
		return CorbitConstants.WCMP_ACTION_WAIT;
	}

	public Comparison getComparison() {
		// Returns what parse yields for the stored string, with no default substituted.
		return Comparison.parse(getModelProperty(P_COMPARISON, ""));
	}

	public String getDateFormat1() {
		// Each date format reads as an empty string when unset.
		return getModelProperty(P_DATE_FORMAT1, "");
	}

	public String getDateFormat2() {
		return getModelProperty(P_DATE_FORMAT2, "");
	}

	public int getTimeout() {
		try {
			// A stored value that is not an integer, such as 10s, reads as 0, which by the class
			// comment means waiting without end. Negative numbers pass through unchanged.
			return Integer.parseInt(getModelProperty(P_TIMEOUT, "0"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String getValue1() {
		return getModelProperty(P_VALUE1, "");
	}

	public String getValue2() {
		return getModelProperty(P_VALUE2, "");
	}

	public void setComparison(Comparison value) {
		setModelProperty(P_COMPARISON, value == null ? null : value.getValue(), false);
	}

	public void setDateFormat1(String str) {
		setModelProperty(P_DATE_FORMAT1, str, false);
	}

	public void setDateFormat2(String str) {
		setModelProperty(P_DATE_FORMAT2, str, false);
	}

	public void setTimeout(int i) {
		// Stored as decimal text, so 30 is written as the string 30 and read back by getTimeout.
		setModelProperty(P_TIMEOUT, i + "", false);
	}

	public void setValue1(String str) {
		setModelProperty(P_VALUE1, str, false);
	}

	public void setValue2(String str) {
		setModelProperty(P_VALUE2, str, false);
	}
}
