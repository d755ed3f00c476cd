/*
 * Holds a database action's settings as string properties in the inherited model store: the
 * connection (connection type, server address and port, instance, SID, login type, Windows domain,
 * account and password), the call type with its query, function or procedure and their parameter
 * lists, and where results go. Each getter reads one property with a default and converts it where
 * a type is needed. Each setter writes one property back, with enum values stored as their
 * getValue() text. The class also implements IDatabaseConnectionTestDataSource on top of the
 * inherited action model.
 */
package se.obmevo.corbit.common.wcomponent.action;

import java.util.List;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.BucketModel;
import se.obmevo.corbit.common.CorbitConstants;
import se.obmevo.corbit.common.DatabaseCallType;
import se.obmevo.corbit.common.DatabaseFunctionParameterModel;
import se.obmevo.corbit.common.DatabaseProcedureParameterModel;
import se.obmevo.corbit.common.IDatabaseConnectionTestDataSource;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.database.DatabaseConnectionType;
import se.obmevo.database.DatabaseDestinationType;

/**
 * Database action: connects to a database and runs a query, a function or a stored procedure;
 * results go to buckets.
 */
public class ActionDatabaseModel extends AWorkflowActionModel implements IDatabaseConnectionTestDataSource {
	private static final long serialVersionUID = 1L;

	// Property persist names

	public static final String P_ACCOUNT = "account";
	/**
	 * Each getter and setter finds its stored value only through these key strings, so renaming a
	 * string leaves values saved under the old key unread.
	 */
	public static final String P_CALL_TYPE = "callType";
	public static final String P_CONNECTION_TYPE = "connectionType";
	public static final String P_DESTINATION_TYPE = "destinationType";
	public static final String P_FUNCTION_NAME = "functionName";
	public static final String P_FUNCTION_PARAMETER_LIST = "functionParameterList";
	public static final String P_FUNCTION_RESULT_BUCKET_KEY = "functionResultBucketKey";
	public static final String P_INSTANCE = "instance";
	public static final String P_LOGIN_TYPE = "loginType";
	/**
	 * The password key does not follow the plain camel-case form of the other keys; keep the
	 * string as it is, since both password accessors use it.
	 */
	public static final String P_PASSWORD = "pw-account";
	public static final String P_PROCEDURE_NAME = "procedureName";
	public static final String P_PROCEDURE_PARAMETER_LIST = "procedureParameterList";
	public static final String P_QUERY = "query";
	public static final String P_QUERY_RESULT_BUCKET_LIST = "queryResultBucketList";
	public static final String P_SERVER_ADDRESS = "serverAddress";
	public static final String P_SERVER_PORT = "serverPort";
	public static final String P_SID = "sid";
	public static final String P_WINDOWS_DOMAIN = "windowsDomain";

	@Override
	public String getClassID() {
		return CorbitConstants.WCMP_ACTION_DATABASE;
	}

	public DatabaseCallType getDatabaseCallType() {
		// The parse result is returned as it is, with no NONE fallback as the connection and
		// destination types have; an absent property is parsed from the empty string.
		return DatabaseCallType.parse(getModelProperty(P_CALL_TYPE, ""));
	}

	public DatabaseConnectionType getDatabaseConnectionType() {
		DatabaseConnectionType value = DatabaseConnectionType.parse(getModelProperty(P_CONNECTION_TYPE, ""));
		// When parse yields null, NONE is returned instead, so callers always get a non-null
		// connection type.
		return value == null ? DatabaseConnectionType.NONE : value;
	}

	public DatabaseDestinationType getDatabaseDestinationType() {
		DatabaseDestinationType value = DatabaseDestinationType.parse(getModelProperty(P_DESTINATION_TYPE, ""));
		// The same null-to-NONE substitution applies to the destination type.
		return value == null ? DatabaseDestinationType.NONE : value;
	}

	public String getDatabaseFunctionName() {
		return getModelProperty(P_FUNCTION_NAME, "");
	}

	public List<DatabaseFunctionParameterModel> getDatabaseFunctionParameters() {
		// The parameter list comes from the inherited list store under its key; this class has no
		// setter for it.
		return getList(P_FUNCTION_PARAMETER_LIST);
	}

	public String getDatabaseFunctionResultBucketKey() {
		return getModelProperty(P_FUNCTION_RESULT_BUCKET_KEY, "");
	}

	public String getDatabaseInstance() {
		return getModelProperty(P_INSTANCE, "");
	}

	public String getDatabaseLoginType() {
		return getModelProperty(P_LOGIN_TYPE, "");
	}

	public String getDatabasePassword() {
		return getModelProperty(P_PASSWORD, "");
	}

	public String getDatabaseProcedureName() {
		return getModelProperty(P_PROCEDURE_NAME, "");
	}

	public List<DatabaseProcedureParameterModel> getDatabaseProcedureParameters() {
		return getList(P_PROCEDURE_PARAMETER_LIST);
	}

	public String getDatabaseQuery() {
		return getModelProperty(P_QUERY, "");
	}

	public List<BucketModel> getDatabaseQueryResultBuckets() {
		return getList(P_QUERY_RESULT_BUCKET_LIST);
	}

	public String getDatabaseServerAddress() {
		return getModelProperty(P_SERVER_ADDRESS, "");
	}

	public int getDatabaseServerPort() {
		try {
			// A stored "5432" gives 5432, an absent property reads the default "0" and gives 0,
			// and text such as "abc" throws NumberFormatException and also gives 0, so 0 stands
			// for both unset and unreadable.
			return Integer.parseInt(getModelProperty(P_SERVER_PORT, "0"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String getDatabaseSID() {
		return getModelProperty(P_SID, "");
	}

	public String getDatabaseUser() {
		return getModelProperty(P_ACCOUNT, "");
	}

	public String getDatabaseWindowsDomain() {
		return getModelProperty(P_WINDOWS_DOMAIN, "");
	}

	@Override
	public List<WorkflowRuntimeError> getPossibleErrors() {
		List<WorkflowRuntimeError> lst = super.getPossibleErrors();
		// Inserting at index 0 puts CONNECTION_FAILED ahead of the inherited errors, so an
		// inherited list [A, B] becomes [CONNECTION_FAILED, A, B]; this needs the list from super
		// to accept add.
		lst.add(0, WorkflowRuntimeError.CONNECTION_FAILED);
		return lst;
	}

	public void setCallType(DatabaseCallType value) {
		// A null value is stored as a null property; otherwise the stored text is what
		// getDatabaseCallType later hands to parse().
		setModelProperty(P_CALL_TYPE, value == null ? null : value.getValue(), false);
	}

	public void setDatabaseConnectionType(DatabaseConnectionType value) {
		setModelProperty(P_CONNECTION_TYPE, value == null ? null : value.getValue(), false);
	}

	public void setDatabaseDestinationType(DatabaseDestinationType value) {
		setModelProperty(P_DESTINATION_TYPE, value == null ? null : value.getValue(), false);
	}

	public void setDatabaseInstance(String str) {
		setModelProperty(P_INSTANCE, str, false);
	}

	public void setDatabasePassword(String str) {
		setModelProperty(P_PASSWORD, str, false);
	}

	public void setDatabaseServerAddress(String str) {
		setModelProperty(P_SERVER_ADDRESS, str, false);
	}

	public void setDatabaseServerPort(int i) {
		// The port is stored as decimal text, so 1433 becomes "1433", which getDatabaseServerPort
		// parses back; no range check is made here.
		setModelProperty(P_SERVER_PORT, i + "", false);
	}

	public void setDatabaseSID(String str) {
		setModelProperty(P_SID, str, false);
	}

	public void setDatabaseUser(String str) {
		setModelProperty(P_ACCOUNT, str, false);
	}

	public void setDatabaseWindowsDomain(String str) {
		setModelProperty(P_WINDOWS_DOMAIN, str, false);
	}

	public void setFunctionName(String str) {
		setModelProperty(P_FUNCTION_NAME, str, false);
	}

	public void setFunctionResultBucketKey(String str) {
		setModelProperty(P_FUNCTION_RESULT_BUCKET_KEY, str, false);
	}

	public void setProcedureName(String str) {
		setModelProperty(P_PROCEDURE_NAME, str, false);
	}

	public void setQuery(String str) {
		setModelProperty(P_QUERY, str, false);
	}
}
