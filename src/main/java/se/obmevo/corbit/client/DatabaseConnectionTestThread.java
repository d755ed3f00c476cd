/*
 * Runs a staged database connection check on a worker thread and reports each stage to a delegate
 * as a status, a message and an optional tooltip. Every setting is read from the data source on
 * each call; with no data source the getters fall back to an empty string, NONE or port -1. The
 * run first probes the server port, then logs in through DatabaseConnection with this object as
 * listener, then lists the tables to prove the session works, and closes the connection at the
 * end. An empty server address clears the status instead of testing. Status reports are dropped
 * when no delegate is set.
 */
package se.obmevo.corbit.client;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import se.obmevo.LThread;
import se.obmevo.ThreadIDHolder;
import se.obmevo.corbit.common.IDatabaseConnectionTestDataSource;
import se.obmevo.database.DatabaseConnection;
import se.obmevo.database.DatabaseConnectionListener;
import se.obmevo.database.DatabaseConnectionType;
import se.obmevo.database.DatabaseDestinationType;
import se.obmevo.fx.ConnectionStatus;
import se.obmevo.util.CommonUtil;
import se.obmevo.util.TextUtil;

public class DatabaseConnectionTestThread extends LThread implements DatabaseConnectionListener {

	private IDatabaseConnectionTestDataSource						mdatasource;
	private IDatabaseConnectionTestDelegate							mdelegate;

	// ----------------------------------------------------------------------------------------------------------------

	public DatabaseConnectionTestThread(int iID, ThreadIDHolder holder, IDatabaseConnectionTestDelegate delegate,
			IDatabaseConnectionTestDataSource datasource, String strThreadKey) {
		super(iID, holder, strThreadKey, "Database test connection");

		mdatasource = datasource;
		mdelegate = delegate;
	}

	@Override
	public void connectionError(String strError) {
		// The message is the localized server error for address and port, a blank line, then the
		// error text given to the listener; no tooltip is set.
		setConnectionStatus(	ConnectionStatus.ERROR,
														new StringBuilder(
																											String.valueOf(TextUtil.get(	"connectionServerError",
																																		new String[]{	getServerAddress(),
																																		String.valueOf(	getServerPort()	)}	)))
																																																.append(	"\n\n"	).append(
				strError	).toString(),
				null);
	}

	@Override
	public void connectionOk(Connection conn) {
		// If getConnection calls this while logging in, the table-count status that runImpl posts
		// afterwards replaces this message.
		setConnectionStatus(ConnectionStatus.CONNECTED, TextUtil.get(	"connectionServerConnected",
																																	new String[]{	getServerAddress()	}), null);
	}

	@Override
	public void connectionStarted() {

	}

	public IDatabaseConnectionTestDataSource getDataSource() {
		return mdatasource;
	}

	public IDatabaseConnectionTestDelegate getDelegate() {
		return mdelegate;
	}

	// ----------------------------------------------------------------------------------------------------------------
	// Data source specifics

	public DatabaseConnectionType getConnectionType() {
		return getDataSource() == null ? DatabaseConnectionType.NONE : getDataSource().getDatabaseConnectionType();
	}

	public DatabaseDestinationType getDestinationType() {
		return getDataSource() == null ? DatabaseDestinationType.NONE : getDataSource().getDatabaseDestinationType();
	}

	public String getDestinationValue() {
		// Always read from the SID setting, whatever the destination type is.
		return getDataSource() == null ? "" : getDataSource().getDatabaseSID();
	}

	public String getInstance() {
		return getDataSource() == null ? "" : getDataSource().getDatabaseInstance();
	}

	public String getServerAddress() {
		return getDataSource() == null ? "" : getDataSource().getDatabaseServerAddress();
	}

	public String getPassword() {
		return getDataSource() == null ? "" : getDataSource().getDatabasePassword();
	}

	public int getServerPort() {
		// -1 marks "no data source", so callers can tell it apart from a configured port.
		return getDataSource() == null ? -1 : getDataSource().getDatabaseServerPort();
	}

	public String getUser() {
		return getDataSource() == null ? "" : getDataSource().getDatabaseUser();
	}

	public String getWindowsDomain() {
		return getDataSource() == null ? "" : getDataSource().getDatabaseWindowsDomain();
	}

	@Override
	public void runImpl() {
		// ----------------------------------------------------------------------------------------------------------------
		// Initial test, connect to server port, eventually wait a little if there is any restart issue

		if (getServerAddress().isEmpty()) {
			setConnectionStatus(null, "", null);
		} else {
			try {
				// An InterruptedException from any step ends the run quietly in the outer catch,
				// with no status report.
				sleepAndCheck(450);
				setConnectionStatus(ConnectionStatus.CONNECTING,
														TextUtil.get(	"connectionStartedAtServerAndPort",
																					new String[]{	getServerAddress(), String.valueOf(	getServerPort()	)}	),
														null);

				sleepAndCheck(350);
				// The port is probed before logging in, so an unreachable host is reported as a
				// plain server error rather than as an authentication failure.
				if (CommonUtil.isConnectionOk(getServerAddress(),
																			getServerPort(),
																			5000) == true) {
					// Server port was available, now test connection details

					setConnectionStatus(ConnectionStatus.CONNECTING, TextUtil.get("connectionServerOkCheckingUser"), null);
					Connection conn = null;
					ByteArrayOutputStream streamDebug = new ByteArrayOutputStream();

					try {
						conn = DatabaseConnection.getConnection(getConnectionType(),
																										getServerAddress(),
																										getServerPort(),
																										getDestinationType(),
																										getDestinationValue(),
																										getInstance(),
																										getUser(),
																										getPassword(),
																										getWindowsDomain(),
																										this);
						// When getConnection returns null, this method posts nothing more, so the
						// last report stays as whatever connectionOk or connectionError set, or
						// the checking-user message.
						if (conn != null) {
							sleepAndCheck(350);

							// Fetch some data
							try {
								// The table count becomes the success text; for example, 12 tables
								// fill the connectionDatabaseServerOk message with "12".
								List<Map<String, String>> lstTableInfo = DatabaseConnection.getTables(conn);
								setConnectionStatus(ConnectionStatus.CONNECTED, TextUtil.get(	"connectionDatabaseServerOk",
																																							new String[]{	String.valueOf(	lstTableInfo.size()	)}	),
																						null);
							} catch (Exception e) {

								// Some error worth reporting fetching data
								sleepAndCheck(50);

								// A failure after a successful login is shown as a server error,
								// with the exception text as tooltip, to keep it apart from the
								// login failure below.
								setConnectionStatus(ConnectionStatus.ERROR,
																		TextUtil.get(	"connectionServerError",
																									new String[]{	getServerAddress(),
																																	String.valueOf(	getServerPort()	)}	),
																		e.getLocalizedMessage());
							}
						}
					} catch (InterruptedException e) {
						// Abandon immediately
					} catch (Exception e) {
						// Some error worth reporting while logging in
						sleepAndCheck(50);

						// Any other exception from the login step is reported as an authentication
						// failure, with its localized message as the tooltip.
						setConnectionStatus(ConnectionStatus.ERROR,
																TextUtil.get("connectionServerErrorAuthentication"),
																e.getLocalizedMessage());

					} finally {
						// Closing in finally releases the connection after success, failure and
						// interruption alike; close errors are ignored.
						if (conn != null) {
							try {
								conn.close();
							} catch (Exception e) {

							}
						}

						if (streamDebug != null) {
							try {
								System.out.println(new StringBuilder(	"Database transaction log\n").append(streamDebug.toString("UTF-8"))
																																.toString());
							} catch (UnsupportedEncodingException e) {

							}

							try {
								streamDebug.close();
							} catch (Exception e) {

							}
						}
					}
				} else {
					// Not available at given port
					setConnectionStatus(ConnectionStatus.ERROR,
															TextUtil.get(	"connectionServerError",
																										new String[]{	getServerAddress(),
																																		String.valueOf(	getServerPort()	)}	),
															null);
				}
			} catch (InterruptedException e) {

			} catch (Exception e) {

				// Catch-all for the outer steps, including the port probe, reported with the
				// exception text as tooltip.
				setConnectionStatus(ConnectionStatus.ERROR,
														TextUtil.get(	"connectionServerError",
																									new String[]{	getServerAddress(),
																																	String.valueOf(	getServerPort()	)}	),
														e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Every status change goes through here, so a missing delegate makes the whole test run
	 * silently.
	 */
	private void setConnectionStatus(ConnectionStatus status, String strStatus, String strTooltip) {
		if (getDelegate() != null) {
			getDelegate().setConnectionStatus(status,
																				strStatus,
																				strTooltip);
		}
	}
}
