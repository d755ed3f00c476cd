package se.obmevo.corbit.client;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javax.xml.xpath.XPathExpressionException;
import se.obmevo.corbit.client.macro.FTMacroCASE;
import se.obmevo.corbit.client.macro.FTMacroD;
import se.obmevo.corbit.client.macro.FTMacroDATE_COMPARE;
import se.obmevo.corbit.client.macro.FTMacroMATH;
import se.obmevo.corbit.client.macro.FTMacroReplacement;
import se.obmevo.corbit.client.manager.ClientLiveWorkflowManager;
import se.obmevo.corbit.client.manager.ClientPortfolioServerManager;
import se.obmevo.corbit.common.DatabaseParameterValueType;
import se.obmevo.corbit.common.HandlingStatus;
import se.obmevo.corbit.common.IPTCEditOption;
import se.obmevo.corbit.common.IPTCModel;
import se.obmevo.corbit.common.SchedulePartModel;
import se.obmevo.corbit.common.XMPEditOption;
import se.obmevo.corbit.common.googleAdManager.GAMCreativeType;
import se.obmevo.corbit.common.googleAdManager.GAMTask;
import se.obmevo.corbit.common.portfolio.PortfolioFieldValueChangeAction;
import se.obmevo.corbit.common.portfolio.PortfolioQueryOperator;
import se.obmevo.corbit.common.portfolio.PortfolioTask;
import se.obmevo.corbit.common.xmp.XMPModel;
import se.obmevo.core.IPropertyModel;
import se.obmevo.core.LUtil;
import se.obmevo.core.layout.ILayoutUtilDelegate;
import se.obmevo.fx.LFXUtil;
import se.obmevo.macro.IMacro;
import se.obmevo.util.TextUtil;

/**
 * Client utilities: human-readable labels for enum and model values, time and
 * schedule formatting, lazily created shared managers and panes, and macro lists.
 */
public class CorbitClientUtil {

	private static ClientLiveWorkflowManager mmgrLiveWorkflow;
	private static ClientPortfolioServerManager mmgrPortfolioServer;

	private static ObservableList<IMacro> mlstMacroBasic;
	private static ObservableList<IMacro> mlstMacroFull;

	private static CorbitClientPane mpnlMain;
	private static CorbitLayoutUtilDelegate mdelegateLayout;

	private static ObservableList<UpdateToBackend> mlstSaveToDatabaseQueue;

	private static CorbitClientLoggerManager mmgrLogger;

	private static ServerConfigPane mpnlServerConfig;
	private static RestoreSystemBackupPane mpnlRestore;


	/**
	 * Returns an empty string for null, for NCHAR and for any constant not listed, so callers
	 * cannot tell these cases apart.
	 */
	public static String getHumanName(DatabaseParameterValueType item) {
		if (item != null) {
			switch (item) {
			case BIGINT:
				return TextUtil.get("databaseParameterValue-bigint");

			case BINARY:
				return TextUtil.get("databaseParameterValue-binary");

			case BIT:
				return TextUtil.get("databaseParameterValue-bit");

			case BLOB:
				return TextUtil.get("databaseParameterValue-blob");

			case BOOLEAN:
				return TextUtil.get("databaseParameterValue-boolean");

			case CHAR:
				return TextUtil.get("databaseParameterValue-char");

			case CLOB:
				return TextUtil.get("databaseParameterValue-clob");

			case DATE:
				return TextUtil.get("databaseParameterValue-date");

			case DECIMAL:
				return TextUtil.get("databaseParameterValue-decimal");

			case DISTINCT:
				return TextUtil.get("databaseParameterValue-distinct");

			case DOUBLE:
				return TextUtil.get("databaseParameterValue-double");

			case FLOAT:
				return TextUtil.get("databaseParameterValue-float");

			case INTEGER:
				return TextUtil.get("databaseParameterValue-integer");

			case LONGVARBINARY:
				return TextUtil.get("databaseParameterValue-longvarbinary");

			case LONGVARCHAR:
				return TextUtil.get("databaseParameterValue-longvarchar");

			case NCHAR:
				return "";

			case NULL:
				return TextUtil.get("databaseParameterValue-null");

			case NUMERIC:
				return TextUtil.get("databaseParameterValue-numeric");

			case REAL:
				return TextUtil.get("databaseParameterValue-real");

			case SMALLINT:
				return TextUtil.get("databaseParameterValue-smallint");

			case TIME:
				return TextUtil.get("databaseParameterValue-time");

			case TIMESTAMP:
				return TextUtil.get("databaseParameterValue-timestamp");

			case TINYINT:
				return TextUtil.get("databaseParameterValue-tinyint");

			case VARBINARY:
				return TextUtil.get("databaseParameterValue-varbinary");

			case VARCHAR:
				return TextUtil.get("databaseParameterValue-varchar");

			}
		}
		return "";
	}

	/**
	 * Unlike the null-checked overloads, this one switches directly on the item, so a null item
	 * throws NullPointerException. Any constant other than IMAGE gets an empty string. The
	 * PortfolioFieldValueChangeAction, PortfolioTask and PortfolioQueryOperator overloads follow
	 * the same rule.
	 */
	public static String getHumanName(GAMCreativeType item) {
		switch (item) {
		case IMAGE:
			return TextUtil.get("GAMCreativeType-image");
		}
		return "";
	}

	public static String getHumanName(GAMTask item) {
		switch (item) {
		case ADD_CREATIVE_TO_LINE_ITEM:
			return TextUtil.get("actionType-gamAddCreativeToLineItem");
		}
		return "";
	}

	public static String getHumanName(IPTCEditOption item) {

		if (item != null && item != null) {
			switch (item) {
			case APPEND:
				return TextUtil.get("edit-append");
			case PRECEDE:
				return TextUtil.get("edit-precede");
			case REPLACE:
				return TextUtil.get("edit-replace");
			}
		}
		return "";
	}

	/**
	 * Custom fields show their own name. Standard fields look up a label keyed "IPTC_" plus the
	 * field. Both forms end with the field in brackets.
	 */
	public static String getHumanName(IPTCModel item) {
		if (item != null) {
			if (item.isCustom()) {
				return item.getName() + " [" + item.getField() + "]";
			} else {
				return TextUtil.get("IPTC_" + item.getField()) + " [" + item.getField() + "]";
			}
		}
		return "";
	}

	public static String getHumanName(PortfolioFieldValueChangeAction item) {
		switch (item) {
		case ADD:
			return TextUtil.get("actionOperator-add");

		case APPEND:
			return TextUtil.get("actionOperator-append");

		case DELETE:
			return TextUtil.get("actionOperator-delete");

		case DELETE_ALL:
			return TextUtil.get("actionOperator-deleteAllValues");

		case REPLACE:
			return TextUtil.get("actionOperator-replace");

		case REPLACE_ALL:
			return TextUtil.get("actionOperator-replaceallValues");

		}
		return "";
	}

	public static String getHumanName(PortfolioTask item) {
		switch (item) {
		case getAssetDerivative:
			return TextUtil.get("portfolioTask-getAssetDerivative");

		case getAssetOriginal:
			return TextUtil.get("portfolioTask-getAssetOriginal");

		case getAssets:
			return TextUtil.get("portfolioTask-getAssets");

		case listCatalogs:
			return TextUtil.get("portfolioTask-listCatalogs");

		case updateAssets:
			return TextUtil.get("portfolioTask-updateAssets");
		}
		return "";
	}

	public static String getHumanName(PortfolioQueryOperator item) {
		switch (item) {
		case AND:
			return TextUtil.get("operator-and");

		case ASSETS_BY_ID:
			return TextUtil.get("operator-assetsById");

		case CONTAINS:
			return TextUtil.get("operator-contains");

		case ENDS_WITH:
			return TextUtil.get("operator-endsWith");

		case EQUALS:
			return TextUtil.get("operator-equals");

		case GREATER_THAN:
			return TextUtil.get("operator-greaterThan");

		case GREATER_THAN_OR_EQUALS:
			return TextUtil.get("operator-greaterThanOrEquals");

		case LESS_THAN:
			return TextUtil.get("operator-lessThan");

		case LESS_THAN_OR_EQUALS:
			return TextUtil.get("operator-lessThanOrEquals");

		case MATCH_UNPARSED_QUERY:
			return TextUtil.get("operator-matchUnparsedQuery");

		case NOT_CONTAINS:
			return TextUtil.get("operator-notContains");

		case NOT_ENDS_WITH:
			return TextUtil.get("operator-notEndsWith");

		case NOT_EQUALS:
			return TextUtil.get("operator-notEquals");

		case NOT_NULL:
			return TextUtil.get("operator-notNull");

		case NOT_STARTS_WITH:
			return TextUtil.get("operator-notStartsWith");

		case NULL:
			return TextUtil.get("operator-null");

		case OR:
			return TextUtil.get("operator-or");

		case STARTS_WITH:
			return TextUtil.get("operator-startsWith");
		}
		return "";
	}

	/**
	 * Uses the same label keys as the IPTCEditOption overload, so both kinds of edit option read
	 * the same.
	 */
	public static String getHumanName(XMPEditOption item) {
		if (item != null) {
			switch (item) {
			case APPEND:
				return TextUtil.get("edit-append");
			case PRECEDE:
				return TextUtil.get("edit-precede");
			case REPLACE:
				return TextUtil.get("edit-replace");
			}
		}
		return "";
	}

	/**
	 * Shows the readable namespace and the property name, separated by " - ".
	 */
	public static String getHumanName(XMPModel item) {
		if (item != null) {
			return item.getNamespaceHuman() + " - " + item.getPropertyName();
		}
		return "";
	}

	/**
	 * Formats a millisecond duration as days, hours and minutes, then the remaining seconds with
	 * their fraction. For example 90061500 ms gives 1 day, 1 hour, 1 minute and 1.5 seconds. A
	 * unit whose count is zero is left out, but seconds are always written.
	 */
	public static String getHumanTime(long lTime) {

		// Unit sizes in milliseconds, largest first. The loop relies on this order, since each
		// step works on the remainder left by the previous one. The largest product, 86400000,
		// fits in an int.
		long[] rglMulti = {
				1000 * 60 * 60 * 24,
				1000 * 60 * 60,
				1000 * 60
		};

		String[][] rgstrUnit = {
				{TextUtil.get("day"), TextUtil.get("days")},
				{TextUtil.get("hour"), TextUtil.get("hours")},
				{TextUtil.get("minute"), TextUtil.get("minutes")}
		};

		StringBuffer str = new StringBuffer();

		int iU = 0;
		long lT = lTime;

		int iM = rglMulti.length;
		for (int i = 0; i < iM; i++) {
			iU = (int) (lT / rglMulti[i]);
			if (iU > 0) {
				str.append(iU);
				str.append(" ");
				// The singular label is used only when the count is exactly 1. Any other count
				// gets the plural label.
				str.append(rgstrUnit[i][(iU == 1 ? 0 : 1)]);
				str.append(" ");

				// The remainder is reduced only when this unit was written. A zero count leaves it
				// unchanged for the next smaller unit.
				lT = lT % rglMulti[i];
			}
		}

		// Whatever is left below one minute is shown in seconds, e.g. 1500 ms becomes 1.5.
		str.append(lT * 1.0d / 1000.0d);
		str.append(" ");
		str.append(TextUtil.get("second_s"));

		return str.toString();
	}

	private static ILayoutUtilDelegate getLayoutDelegate() {
		if (mdelegateLayout == null) {
			mdelegateLayout = new CorbitLayoutUtilDelegate();
		}
		return mdelegateLayout;
	}

	public static ClientLiveWorkflowManager getLiveWorkflowManager() {
		if (mmgrLiveWorkflow == null) {
			mmgrLiveWorkflow = new ClientLiveWorkflowManager();
		}
		return mmgrLiveWorkflow;
	}

	public static CorbitClientLoggerManager getLogManager() {
		if (mmgrLogger == null) {
			mmgrLogger = new CorbitClientLoggerManager();
		}
		return mmgrLogger;
	}

	/**
	 * Created on first call and shared after that. Because there is no locking, concurrent first
	 * calls could each build a list.
	 */
	public static ObservableList<IMacro> getMacroListBasic() {
		if (mlstMacroBasic == null) {
			mlstMacroBasic = FXCollections.observableArrayList();

			mlstMacroBasic.add(new FTMacroReplacement("%"));
			mlstMacroBasic.add(new FTMacroReplacement(",%"));
			mlstMacroBasic.add(new FTMacroCASE());
			mlstMacroBasic.add(new FTMacroD());
			mlstMacroBasic.add(new FTMacroDATE_COMPARE());
			mlstMacroBasic.add(new FTMacroMATH());
		}
		return mlstMacroBasic;
	}

	/**
	 * The full list starts as a copy of the basic list at the moment of its first creation. Later
	 * changes to the basic list do not reach it, but both lists share the same macro objects.
	 */
	public static ObservableList<IMacro> getMacroListFull() {
		if (mlstMacroFull == null) {
			mlstMacroFull = FXCollections.observableArrayList();
			mlstMacroFull.addAll(getMacroListBasic());
		}
		return mlstMacroFull;
	}

	public static CorbitClientPane getMainPane() {
		if (mpnlMain == null) {
			mpnlMain = new CorbitClientPane();
		}
		return mpnlMain;
	}

	/**
	 * Returns null for CANCELLED and PROCESSING_STARTED, so callers must accept a missing graphic.
	 * A null status throws NullPointerException in the switch.
	 */
	public static Node getObjectStatusGraphic(HandlingStatus status) {
		switch (status) {
		case CANCELLED:
			return null;
		case ERROR:
			return LFXUtil.createCircleIconPane(16, new String[]{"icon-bordered", "error"});
		case IGNORED:
			return LFXUtil.createCircleIconPane(16, new String[]{"icon-bordered", "ignored"});
		case OK:
			return LFXUtil.createCircleIconPane(16, new String[]{"icon-bordered", "ok"});
		case PROCESSING:
			return LFXUtil.createCircleIconPane(16, new String[]{"processing"});
		case PROCESSING_STARTED:
			return null;
		case QUEUED:
			return LFXUtil.createCircleIconPane(16, new String[]{"queue"});
		case TIMED_OUT:
			return LFXUtil.createCircleIconPane(16, new String[]{"timeout"});
		}
		return null;
	}

	/**
	 * On a missing key, an empty list is stored before it is returned. Later adds through the
	 * returned list then show up in the map. Keys and list elements share one type.
	 */
	public static <T> List<T> getOrCreateListFromMap(Map<T, List<T>> map, T mod) {
		List<T> lstT = map.get(mod);
		if (lstT == null) {
			lstT = new ArrayList<T>();
			map.put(mod, lstT);
		}
		return lstT;
	}

	private static RestoreSystemBackupPane getPaneRestore() {
		if (mpnlRestore == null) {
			mpnlRestore = new RestoreSystemBackupPane();
		}
		return mpnlRestore;
	}

	public static ServerConfigPane getPaneServerConfig() {
		if (mpnlServerConfig == null) {
			mpnlServerConfig = new ServerConfigPane();
		}
		return mpnlServerConfig;
	}

	public static ClientPortfolioServerManager getPortfolioServerManager() {
		if (mmgrPortfolioServer == null) {
			mmgrPortfolioServer = new ClientPortfolioServerManager();
		}
		return mmgrPortfolioServer;
	}

	/**
	 * Lists each item on its own tab-indented bullet line, each line starting with a newline. A
	 * null or empty list gives an empty string.
	 */
	public static String getPrettyList(List<? extends IPropertyModel> lstData) {
		StringBuilder str = new StringBuilder();
		str.append("");

		// Lists longer than six items show the first five and a "more items" line
		int iM = (lstData == null ? 0 : lstData.size() > 6 ? 5 : lstData.size());
		for (int i = 0; i < iM; i++) {
			str.append("\n\t").append("\u2022").append(" ").append(prettyPrint(lstData.get(i))).append("");
		}

		// With seven or more items, only five are shown and the last line gives the rest. For
		// example, 8 items show 5 bullets and a count of 3. Exactly six items are all listed.
		if (lstData != null && lstData.size() > 6) {
			str.append("\n\t").append("\u2022").append(" ").append(TextUtil.get("_moreItems_", new String[]{"" + (lstData.size() - 5)})).append("");
		}

		str.append("");
		return str.toString();
	}

	private static ObservableList<UpdateToBackend> getQueueForBackend() {
		if (mlstSaveToDatabaseQueue == null) {
			mlstSaveToDatabaseQueue = FXCollections.observableArrayList();
		}
		return mlstSaveToDatabaseQueue;
	}

	/**
	 * Builds a one-line summary of a schedule part. Months come first, then days of month,
	 * weekdays and hours, joined by ", ". The general schedule text from getScheduleText comes
	 * last.
	 */
	public static String getSchedulePartString(SchedulePartModel part) {
		StringBuffer strResult = new StringBuffer();
		List<Map<String, String>> vData = null;

		Map<String, String> hsstrRestriction = null;
		Map<String, String> hsRestriction = null;
		String strID = null;
		String strValue = null;
		String strHourOfDay = "";
		String strDayOfWeek = "";
		String strDayOfMonth = "";
		String strMonthOfYear = "";

		boolean fExactTime = false;

		// A parse failure is only printed. The part then counts as having no restrictions, so the
		// result is just the schedule text.
		try {
			vData = LUtil.parseRestrictionData(part.getWhenXML());

		} catch (XPathExpressionException | IllegalArgumentException e) {
			e.printStackTrace();
		}

		int iM = (vData == null ? 0 : vData.size());
		for (int i = 0; i < iM; i++) {
			hsstrRestriction = vData.get(i);

			strID = (hsstrRestriction != null && hsstrRestriction.containsKey("id") ? hsstrRestriction.get("id") : null);
			strValue = (hsstrRestriction != null && hsstrRestriction.containsKey("value") ? hsstrRestriction.get("value") : null);

			//values
			if ("hourOfDay".equals(strID)) {
				hsRestriction = SchedulePartModel.parseHourOfDaySetup(strValue);
				if (hsRestriction.containsKey("exact")) {
					strHourOfDay += (strHourOfDay.length() > 0 ? ", " : "") + hsRestriction.get("exact");
					// Once any exact hour is found, the general schedule text is left out of the
					// result.
					fExactTime = true;

				} else {
					strHourOfDay += (strHourOfDay.length() > 0 ? ", " : "") + hsRestriction.get("from") + " - " + hsRestriction.get("to");
				}
			}

			if ("dayOfWeek".equals(strID)) {
				hsRestriction = SchedulePartModel.parseDayOfWeekSetup(strValue);
				String[] strWeekDay = {TextUtil.get("shortDayMon"),
						TextUtil.get("shortDayTue"),
						TextUtil.get("shortDayWed"),
						TextUtil.get("shortDayThu"),
						TextUtil.get("shortDayFri"),
						TextUtil.get("shortDaySat"),
						TextUtil.get("shortDaySun")
				};

				// Weekday keys are zero-based: day0 is Monday and day6 is Sunday.
				for (int j = 0; j < strWeekDay.length; j++) {
					strDayOfWeek += ("true".equals(hsRestriction.get("day" + j)) ? ((strDayOfWeek.length() > 0 ? ", " : "") + strWeekDay[j]) : "");
				}
			}
			if ("dayOfMonth".equals(strID)) {
				hsRestriction = SchedulePartModel.parseDayOfMonthSetup(strValue);

				// Day-of-month keys are one-based, from date1 to date31, and the number itself is
				// shown.
				for (int j = 0; j < 31; j++) {
					strDayOfMonth += ("true".equals(hsRestriction.get("date" + (j + 1))) ? ((strDayOfMonth.length() > 0 ? ", " : "") + (j + 1)) : "");
				}
			}
			if ("monthOfYear".equals(strID)) {
				hsRestriction = SchedulePartModel.parseMonthOfYearSetup(strValue);
				String[] strMonth = {TextUtil.get("shortMonthJanuary"),
						TextUtil.get("shortMonthFebruary"),
						TextUtil.get("shortMonthMars"),
						TextUtil.get("shortMonthApril"),
						TextUtil.get("shortMonthMay"),
						TextUtil.get("shortMonthJune"),
						TextUtil.get("shortMonthJuly"),
						TextUtil.get("shortMonthAugust"),
						TextUtil.get("shortMonthSeptember"),
						TextUtil.get("shortMonthOctober"),
						TextUtil.get("shortMonthNovember"),
						TextUtil.get("shortMonthDecember")
				};
				// Month keys are one-based, from month1 to month12, and map to the short month
				// label at index j.
				for (int j = 0; j < strMonth.length; j++) {
					strMonthOfYear += ("true".equals(hsRestriction.get("month" + (j + 1))) ? ((strMonthOfYear.length() > 0 ? ", " : "") + strMonth[j]) : "");
				}
			}
		}

		if (!strMonthOfYear.isBlank()) {
			strResult.append(strResult.length() > 0 ? ", " : "").append(strMonthOfYear);
		}
		if (!strDayOfMonth.isBlank()) {
			strResult.append(strResult.length() > 0 ? ", " : "").append(strDayOfMonth);
		}
		if (!strDayOfWeek.isBlank()) {
			strResult.append(strResult.length() > 0 ? ", " : "").append(strDayOfWeek);
		}
		if (!strHourOfDay.isBlank()) {
			strResult.append(strResult.length() > 0 ? ", " : "").append(strHourOfDay);
		}
		// Only parts with no exact hour get the general schedule text. An empty result then holds
		// just that text, with no leading separator.
		if (!fExactTime) {
			strResult.append(strResult.length() > 0 ? ", " : "").append(getScheduleText(part));
		}

		vData = null;
		hsstrRestriction = null;
		hsRestriction = null;
		strID = null;
		strValue = null;
		strHourOfDay = null;
		strDayOfWeek = null;
		strDayOfMonth = null;
		strMonthOfYear = null;

		return strResult.toString();
	}
}
