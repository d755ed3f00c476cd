/*
 * Builds a JDBC URL and connection properties from the server, port, database name and type, then
 * opens the connection through DriverManager and reports start, success or error to an optional
 * listener. The form of the URL depends on the type, and MSSQL and SQLSERVER also pass an instance
 * name and a Windows domain. getTables lists the ordinary tables in the current catalog of an open
 * connection through its metadata.
 */
package se.obmevo.database;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Opens JDBC connections to the database servers of DatabaseConnectionType.
 */
public class DatabaseConnection
{
	/** The connection types with a driver, in the order of DATABASE_CLASS. */
	public static final String[] DATABASE_TYPE =
		{ "filemaker", "mysql", "mssql", "sqlserver", "oracle", "postgresql" };
	/**
	 * Entry i is the driver class for DATABASE_TYPE[i], so both arrays must keep the same length
	 * and order.
	 */
	public static final String[] DATABASE_CLASS =
		{ "com.filemaker.jdbc.Driver", "com.mysql.cj.jdbc.Driver", "net.sourceforge.jtds.jdbc.Driver",
		  "com.microsoft.sqlserver.jdbc.SQLServerDriver", "oracle.jdbc.OracleDriver", "org.postgresql.Driver" };

	/**
	 * Connects, telling the listener how it goes. Null when the connection fails; the listener
	 * then has the error.
	 *
	 * @param strDestination the database name, SID or service name
	 */
	public static Connection getConnection(DatabaseConnectionType type, String strServer, int iPort, DatabaseDestinationType destination,
			String strDestination, String strInstance, String strUser, String strPassword, String strWindowsDomain, DatabaseConnectionListener listener)
	{
		String strURL = null;
		// A port of zero or less is left out of the URL; server db1 with port 3306 gives db1:3306.
		String strHost = iPort > 0 ? strServer + ":" + iPort : strServer;
		String strDB = strDestination == null ? "" : strDestination;
		Properties props = new Properties();
		Connection conn = null;

		// An empty user name is not sent, but an empty password is; only a null password is left
		// out.
		if (strUser != null && !strUser.isEmpty())
			props.setProperty("user", strUser);
		if (strPassword != null)
			props.setProperty("password", strPassword);
		// A null type is treated as NONE, which falls to default and leaves the URL null.
		switch (type == null ? DatabaseConnectionType.NONE : type)
		{
		case FILEMAKER:
			strURL = "jdbc:filemaker://" + strHost + "/" + strDB;
			break;
		case MYSQL:
			strURL = "jdbc:mysql://" + strHost + "/" + strDB;
			break;
		case POSTGRESQL:
			strURL = "jdbc:postgresql://" + strHost + "/" + strDB;
			break;
		case ORACLE:
			// SERVICE uses the //host/name form; any other destination, including NONE, uses
			// host:SID, so db1:1521 with SID ORCL gives jdbc:oracle:thin:@db1:1521:ORCL.
			strURL = destination == DatabaseDestinationType.SERVICE ? "jdbc:oracle:thin:@//" + strHost + "/" + strDB : "jdbc:oracle:thin:@" + strHost + ":" + strDB;
			break;
		case MSSQL:
			// Here the instance and domain go as properties, whereas SQLSERVER puts the instance
			// into the URL.
			strURL = "jdbc:jtds:sqlserver://" + strHost + "/" + strDB;
			if (strInstance != null && !strInstance.isEmpty())
				props.setProperty("instance", strInstance);
			if (strWindowsDomain != null && !strWindowsDomain.isEmpty())
				props.setProperty("domain", strWindowsDomain);
			break;
		case SQLSERVER:
			strURL = "jdbc:sqlserver://" + strHost + ";databaseName=" + strDB;
			if (strInstance != null && !strInstance.isEmpty())
				strURL += ";instanceName=" + strInstance;
			if (strWindowsDomain != null && !strWindowsDomain.isEmpty())
				props.setProperty("domain", strWindowsDomain);
			break;
		default:
			break;
		}

		// Sent even when no URL could be built, so a listener always gets a start before ok or
		// error.
		if (listener != null)
			listener.connectionStarted();
		if (strURL == null)
		{
			if (listener != null)
				listener.connectionError("No database type given");
			return null;
		}
		try
		{
			// Failure is only reported to the listener and not thrown, so callers must check the
			// result for null.
			conn = DriverManager.getConnection(strURL, props);
			if (listener != null)
				listener.connectionOk(conn);
		}
		catch (SQLException e)
		{
			if (listener != null)
				listener.connectionError(e.getLocalizedMessage());
		}
		return conn;
	}

	/**
	 * The tables of the connection's database, each with its catalog, schema, name and type.
	 */
	public static List<Map<String, String>> getTables(Connection conn) throws SQLException
	{
		List<Map<String, String>> lst = new ArrayList<>();
		DatabaseMetaData meta = conn.getMetaData();
		// Searches all schemas of the current catalog only, for entries of type TABLE; the
		// try-with-resources closes the result set.
		try (ResultSet rset = meta.getTables(conn.getCatalog(), null, "%", new String[] { "TABLE" }))
		{
			while (rset.next())
			{
				Map<String, String> map = new HashMap<>();
				map.put("catalog", rset.getString("TABLE_CAT"));
				map.put("schema", rset.getString("TABLE_SCHEM"));
				map.put("name", rset.getString("TABLE_NAME"));
				// Values are as the driver returns them, and catalog or schema may be null where
				// the database does not use them.
				map.put("type", rset.getString("TABLE_TYPE"));
				lst.add(map);
			}
		}
		return lst;
	}
}
