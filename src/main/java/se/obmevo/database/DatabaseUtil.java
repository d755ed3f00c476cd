package se.obmevo.database;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Sets and registers the parameters of a stored function or procedure call, by index or by name.
 */
public class DatabaseUtil
{
	/**
	 * @param iSQLType a java.sql.Types value
	 * @param iIndex the parameter's index, used when strKey is null
	 * @param strDateFormat the pattern of a date value, as SimpleDateFormat takes it
	 */
	public static void setParameter(CallableStatement stmt, int iSQLType, String strValue, int iIndex, String strKey, String strDateFormat)
			throws SQLException, ParseException
	{
		Object ob;
		if (strValue == null)
		{
			if (strKey == null)
				stmt.setNull(iIndex, iSQLType);
			else
				stmt.setNull(strKey, iSQLType);
			return;
		}
		switch (iSQLType)
		{
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			ob = Integer.valueOf(strValue.trim());
			break;
		case Types.BIGINT:
			ob = Long.valueOf(strValue.trim());
			break;
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			ob = Double.valueOf(strValue.trim());
			break;
		case Types.DECIMAL:
		case Types.NUMERIC:
			ob = new BigDecimal(strValue.trim());
			break;
		case Types.BOOLEAN:
		case Types.BIT:
			ob = Boolean.valueOf(strValue.trim());
			break;
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			ob = new Timestamp(new SimpleDateFormat(strDateFormat == null || strDateFormat.isEmpty() ? "yyyy-MM-dd HH:mm:ss" : strDateFormat).parse(strValue).getTime());
			if (iSQLType == Types.DATE)
				ob = new java.sql.Date(((Timestamp) ob).getTime());
			else if (iSQLType == Types.TIME)
				ob = new java.sql.Time(((Timestamp) ob).getTime());
			break;
		default:
			ob = strValue;
			break;
		}
		if (strKey == null)
			stmt.setObject(iIndex, ob, iSQLType);
		else
			stmt.setObject(strKey, ob, iSQLType);
	}

	public static void registerOutParameter(CallableStatement stmt, int iSQLType, int iIndex, String strKey) throws SQLException
	{
		if (strKey == null)
			stmt.registerOutParameter(iIndex, iSQLType);
		else
			stmt.registerOutParameter(strKey, iSQLType);
	}
}
