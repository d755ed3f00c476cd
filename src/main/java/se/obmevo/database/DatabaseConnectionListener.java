/*
 * Receives the stages of one getConnection call: start, then success or error.
 */
package se.obmevo.database;

import java.sql.Connection;

public interface DatabaseConnectionListener
{
	public void connectionStarted();
	public void connectionOk(Connection conn);
	public void connectionError(String strError);
}
