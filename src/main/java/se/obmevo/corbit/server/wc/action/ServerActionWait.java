/*
 * Blocks the workflow until a configured condition between two macro-rendered values holds or a
 * timeout passes, polling every 250 ms. Each poll re-renders both values against the current item
 * and evaluates them with compare. On success it clears the "<name>-timeout" bucket value and
 * inserts the "conditionOk" sub-handler. On timeout it sets that value to true and inserts
 * "conditionNotOk".
 */
package se.obmevo.corbit.server.wc.action;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.logging.Level;

import javax.mail.MessagingException;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.bucket.BucketBoolean;
import se.obmevo.corbit.common.Comparison;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.common.wcomponent.action.ActionWaitModel;
import se.obmevo.corbit.server.ServerAction;
import se.obmevo.corbit.server.util.ServerActionUtil;

public class ServerActionWait extends ActionWaitModel implements ServerAction {

	private static final long serialVersionUID = 1L;

	/**
	 * Evaluates the comparison and returns false rather than throwing on bad input; a comparison
	 * that no case matches also yields false.
	 */
	private boolean compare(String strValue1, String strDateFormat1, String strValue2, String strDateFormat2, Comparison compare) {

		SimpleDateFormat sdf1 = null, sdf2 = null;

		boolean fConditionOk = false;

		switch (compare) {
		// Date cases parse each value with its own format, so the two values may be written
		// differently; a null or invalid format or an unparseable value makes the result false.
		case DATE_LESS_THAN:			
			try {
				sdf1 = new SimpleDateFormat(strDateFormat1);
				sdf2 = new SimpleDateFormat(strDateFormat2);
				fConditionOk = sdf1.parse(strValue1).before(sdf2.parse(strValue2));
			}catch(Exception e){
				fConditionOk = false;
			}
			break;
		case DATE_LESS_THAN_OR_EQUALS:			
			try {
				sdf1 = new SimpleDateFormat(strDateFormat1);
				sdf2 = new SimpleDateFormat(strDateFormat2);
				fConditionOk = sdf1.parse(strValue1).compareTo(sdf2.parse(strValue2)) <= 0;
			}catch(Exception e){
				fConditionOk = false;
			}
			break;
		case DATE_MORE_THAN:
			try {
				sdf1 = new SimpleDateFormat(strDateFormat1);
				sdf2 = new SimpleDateFormat(strDateFormat2);
				fConditionOk = sdf1.parse(strValue1).after(sdf2.parse(strValue2));
			}catch(Exception e){
				fConditionOk = false;
			}
			break;
		case DATE_MORE_THAN_OR_EQUALS:
			try {
				sdf1 = new SimpleDateFormat(strDateFormat1);
				sdf2 = new SimpleDateFormat(strDateFormat2);
				fConditionOk = sdf1.parse(strValue1).compareTo(sdf2.parse(strValue2)) >= 0;
			}catch(Exception e){
				fConditionOk = false;
			}
			break;
		// A null first value throws inside equals and is caught, so EQUALS with a null first value
		// is false.
		case EQUALS:			
			try {
				fConditionOk = strValue1.equals(strValue2);
			} catch(Exception e){
				fConditionOk = false;
			}
			break;
		// Only the first value is checked; value2 and both formats are ignored.
		case HAS_VALUE:
			fConditionOk = strValue1 != null && strValue1.length() > 0;
			break;
		// Numeric comparison is tried first and, if either side is not a number, falls back to
		// lexicographic String order; for example "10" < "9" is false numerically, while "abc" <
		// "abd" is true by string order. A null on either side gives false.
		case LESS_THAN:
			try {
				fConditionOk = Double.parseDouble(strValue1) < Double.parseDouble(strValue2);
			} catch(Exception e){
				fConditionOk = strValue1 == null || strValue2 == null ? false : strValue1.compareTo(strValue2) < 0;
			}
			break;
		case LESS_THAN_OR_EQUALS:
			try {
				fConditionOk = Double.parseDouble(strValue1) <= Double.parseDouble(strValue2);
			} catch(Exception e){
				fConditionOk = strValue1 == null || strValue2 == null ? false : strValue1.compareTo(strValue2) <= 0;
			}
			break;
		case MORE_THAN:
			try {
				fConditionOk = Double.parseDouble(strValue1) > Double.parseDouble(strValue2);
			} catch(Exception e){
				fConditionOk = strValue1 == null || strValue2 == null ? false : strValue1.compareTo(strValue2) > 0;
			}
			break;
		case MORE_THAN_OR_EQUALS:
			try {
				fConditionOk = Double.parseDouble(strValue1) >= Double.parseDouble(strValue2);
			} catch(Exception e){
				fConditionOk = strValue1 == null || strValue2 == null ? false : strValue1.compareTo(strValue2) >= 0;
			}
			break;
		// A null first value is caught here too, so NOT_EQUALS also gives false for it rather than
		// true.
		case NOT_EQUALS:
			try {
				fConditionOk = !strValue1.equals(strValue2);
			} catch(Exception e){
				fConditionOk = false;
			}
			break;
		}

		sdf1 = null;
		sdf2 = null;

		return fConditionOk;
	}

	@Override
	public boolean executeAction(HandlingModel handler, ItemQueue iq) throws ParseException, MessagingException, IOException,
			InterruptedException, XPathExpressionException, IllegalArgumentException, WorkflowRuntimeException {

		String strValue1 = null;
		String strValue2 = null;
		String strDateFormat1 = null;
		String strDateFormat2 = null;

		Comparison comparison = null;

		// The configured timeout is in seconds; 0 or a negative value disables the timeout and the
		// loop only ends when the condition holds.
		long lTimeout = getTimeout() * 1000L;
		long lTimeStart = -1;

		log(Level.FINE, "Wait action (timeout " + lTimeout + " ms)");

		lTimeStart = System.currentTimeMillis();

		while (true) {

			// Rendering inside the loop lets macros pick up bucket or item values that change
			// while waiting.
			strValue1 = CorbitMacroUtil.renderMacroString(getValue1(), handler, iq.getItem());
			strValue2 = CorbitMacroUtil.renderMacroString(getValue2(), handler, iq.getItem());
			strDateFormat1 = getDateFormat1();
			strDateFormat2 = getDateFormat2();
			comparison = getComparison();

			if (compare(strValue1, strDateFormat1, strValue2, strDateFormat2, comparison)) {
				log(Level.FINE, "Condition for wait is now fulfilled");
				// Clearing the flag lets later steps tell this outcome from an earlier timeout of
				// the same action name.
				handler.setStrongBucketValue(getName() + "-timeout", null);
				ServerActionUtil.insertSubHandler(this, handler, iq, "conditionOk");
				break;
			} else if (lTimeout > 0 && lTimeout < (System.currentTimeMillis() - lTimeStart)) {
				log(Level.FINE, "Timeout, condition for wait is yet not fulfilled");
				handler.setStrongBucketValue(getName() + "-timeout", new BucketBoolean(true));
				ServerActionUtil.insertSubHandler(this, handler, iq, "conditionNotOk");
				break;
			} else {
				// An interrupt during this sleep propagates as InterruptedException and no
				// sub-handler is inserted.
				Thread.sleep(250);
			}
		}

		strValue1 = null;
		strValue2 = null;
		strDateFormat1 = null;
		strDateFormat2 = null;
		comparison = null;

		// Returns true on both outcomes; the result is conveyed by the inserted sub-handler and
		// the timeout bucket value.
		return true;
	}
}
