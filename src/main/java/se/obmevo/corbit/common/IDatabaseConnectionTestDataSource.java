package se.obmevo.corbit.common;

import se.obmevo.database.DatabaseConnectionType;
import se.obmevo.database.DatabaseDestinationType;

/**
 * The database connection setup of a component, as the connection test reads it.
 */
public interface IDatabaseConnectionTestDataSource {
	public DatabaseConnectionType getDatabaseConnectionType();

	public DatabaseDestinationType getDatabaseDestinationType();

	public String getDatabaseInstance();

	public String getDatabasePassword();

	public String getDatabaseServerAddress();

	public int getDatabaseServerPort();

	public String getDatabaseSID();

	public String getDatabaseUser();

	public String getDatabaseWindowsDomain();
}
