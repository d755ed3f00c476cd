/*
 * Holds two independent tests. The first runs a TestServer with db.type=mysql, goes through a
 * restart, a structural backup and a one-table restore over the web API, and then counts rows over
 * JDBC after the server is closed. The second round-trips a BLOB through ACorbitDBTable's
 * exportRow and importValue on an in-memory Derby database. saveSMTPAndWait saves an SMTP server
 * and polls the setup until it is listed.
 */
package se.obmevo.corbit.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static se.obmevo.corbit.server.TestServer.attribute;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import se.obmevo.corbit.common.IDatabaseModel;
import se.obmevo.corbit.server.db.ACorbitDBTable;
import se.obmevo.corbit.server.db.DBColVaue;
import se.obmevo.corbit.server.db.FTStatement;

/**
 * The server on MySQL/MariaDB (db.type=mysql), and the rows it carries over from a Derby database.
 * The server test runs when MYSQL_TEST_USER, MYSQL_TEST_PASSWORD and
 * MYSQL_TEST_SCHEMA name an account and an empty database on MYSQL_TEST_HOST:MYSQL_TEST_PORT
 * (default 127.0.0.1:3306).
 */
class MySqlServerTest
{
	@Test
	void serverKeepsItsSetupInMySql() throws Exception
	{
		String strUser = System.getenv("MYSQL_TEST_USER");
		// assumeTrue skips the test, rather than failing it, when no account is given.
		assumeTrue(strUser != null, "no MySQL test account given");
		String strHost = System.getenv().getOrDefault("MYSQL_TEST_HOST", "127.0.0.1");
		String strPort = System.getenv().getOrDefault("MYSQL_TEST_PORT", "3306");
		String strSchema = System.getenv("MYSQL_TEST_SCHEMA");
		Properties props = new Properties();
		props.setProperty("db.type", "mysql");
		props.setProperty("db.host", strHost);
		props.setProperty("db.port", strPort);
		props.setProperty("db.login", strUser);
		props.setProperty("db.pwInit", System.getenv("MYSQL_TEST_PASSWORD"));
		props.setProperty("db.schema", strSchema);
		props.setProperty("db.dumpPath", "mysqldump");

		try (TestServer server = new TestServer(props))
		{
			// the initial password, stored on the first start, is used again on the next
			server.restart();
			// This model is saved after the restart and before the backup, so the backup holds it.
			saveSMTPAndWait(server, "MySQL SMTP");
			// a structural backup, listed and restored: the SMTP server saved after it is gone again
			assertEquals("0", attribute(server.call("r", "api-systemBackup", "complete", "false"), "result"));
			String strItems = "";
			// The sleep sits in the update part, so the first call runs at once. The loop makes at
			// most 60 calls 500 ms apart, about 30 seconds, until the list names CORBIT_SMTP.
			for (int i = 0; i < 60 && !strItems.contains("CORBIT_SMTP"); i++, Thread.sleep(500))
				strItems = server.call("r", "api-getSystemBackupItems");
			// This model is saved after the backup, so restoring CORBIT_SMTP has to remove it.
			saveSMTPAndWait(server, "Later SMTP");
			// The item name is taken from the backup list, and only the CORBIT_SMTP table is
			// restored.
			assertEquals("0", attribute(server.call("r", "api-restoreSystemBackup", "itemID", attribute(strItems, "backupItem name"), "tableList",
					"CORBIT_SMTP"), "result"));
			Thread.sleep(3000);
			assertTrue(server.waitReady());
			String strSetup = server.call("r", "api-getSystemSetup");
			assertTrue(strSetup.contains("MySQL SMTP"));
			assertFalse(strSetup.contains("Later SMTP"));
		}
		// This runs after the try block has closed the server. Exactly one row means the restored
		// table holds only the model saved before the backup.
		try (Connection conn = DriverManager.getConnection("jdbc:mysql://" + strHost + ":" + strPort + "/" + strSchema, strUser,
				System.getenv("MYSQL_TEST_PASSWORD")); ResultSet rset = conn.createStatement().executeQuery("SELECT COUNT(*) FROM CORBIT_SMTP"))
		{
			rset.next();
			assertEquals(1, rset.getInt(1));
		}
	}

	@Test
	void blobColumnKeepsItsBytesFromExportToImport() throws Exception
	{
		// A zero byte, 0xFF and 0x80 sit beside plain 'A', and a pass through UTF-8 text would not
		// return them unchanged.
		byte[] rgb = { 0, (byte) 0xFF, (byte) 0x80, 'A' };
		// The anonymous table supplies only the members the base class requires, and bind exposes
		// the protected importValue for parameter 1.
		var table = new ACorbitDBTable<IDatabaseModel>(null)
		{
			@Override
			protected List<String> getCreateTableSQL() { return List.of(); }
			@Override
			protected int getCurrentVersion() { return 1; }
			@Override
			public String getTableName() { return "T"; }
			@Override
			protected int updateTableFromVersion(int iVersion, FTStatement statement) { return iVersion; }

			void bind(PreparedStatement prep, DBColVaue cv) throws SQLException { importValue(prep, 1, cv); }
		};
		try (Connection conn = DriverManager.getConnection("jdbc:derby:memory:blobExport;create=true"))
		{
			conn.createStatement().execute("CREATE TABLE T (B BLOB)");
			PreparedStatement prep = conn.prepareStatement("INSERT INTO T VALUES (?)");
			prep.setBytes(1, rgb);
			prep.executeUpdate();
			ResultSet rset = conn.createStatement().executeQuery("SELECT B FROM T");
			rset.next();
			// exportRow gives one value per column, and the table has one column, so get(0) is the
			// BLOB.
			DBColVaue cv = table.exportRow(rset).get(0);
			rset.close();
			// The row is deleted so that the reinserted row is the only one read back.
			conn.createStatement().execute("DELETE FROM T");
			prep = conn.prepareStatement("INSERT INTO T VALUES (?)");
			table.bind(prep, cv);
			prep.executeUpdate();
			rset = conn.createStatement().executeQuery("SELECT B FROM T");
			rset.next();
			assertArrayEquals(rgb, rset.getBytes(1));
		}
	}

	private static void saveSMTPAndWait(TestServer server, String strName) throws Exception
	{
		server.call("r", "api-saveSMTP", "dataXML",
				"<propertyModel class=\"se.obmevo.corbit.common.SMTPModel\"><property name=\"name\">" + strName + "</property></propertyModel>");
		String strSetup = "";
		// Makes up to 40 polls 500 ms apart, about 20 seconds, with no wait before the first.
		for (int i = 0; i < 40 && !strSetup.contains(strName); i++, Thread.sleep(500))
			strSetup = server.call("r", "api-getSystemSetup");
		assertTrue(strSetup.contains(strName));
	}
}
