package se.obmevo.corbit.server.db;

/**
 * Holds one column value together with its column name and java.sql.Types code. Export produces
 * these objects and import consumes them. All fields are set only in the constructor.
 */
public class DBColVaue {
	/** Column name */
	private String mstrColName;

	/** Column value */
	private Object mobjValue;

	/** The SQL type as set for the table */
	private int miSQLType;

	/**
	 * Creates a new database column value object.
	 * 
	 * @param strColName
	 * @param iSQLType
	 * @param objValue
	 */
	public DBColVaue(String strColName, int iSQLType, Object objValue) {
		mstrColName = strColName;
		miSQLType = iSQLType;
		mobjValue = objValue;
	}

	/**
	 * Returns the column name.
	 * 
	 * @return
	 */
	public String getColName() {
		return mstrColName;
	}

	/**
	 * Returns the table columns SQL type as set when creating the table.
	 * 
	 * @return
	 */
	public int getSQLType() {
		return miSQLType;
	}

	/**
	 * Returns the database value.
	 * 
	 * @return
	 */
	public Object getValue() {
		return mobjValue;
	}
}
