package se.obmevo.corbit.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static se.obmevo.corbit.server.TestServer.attribute;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The server on MySQL/MariaDB (db.type=mysql). Runs when MYSQL_TEST_USER, MYSQL_TEST_PASSWORD and
 * MYSQL_TEST_SCHEMA name an account and an empty database on MYSQL_TEST_HOST:MYSQL_TEST_PORT
 * (default 127.0.0.1:3306).
 */
class MySqlServerTest
{
	@Test
	void serverKeepsItsSetupInMySql() throws Exception
	{
		String strUser = System.getenv("MYSQL_TEST_USER");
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
			saveSMTPAndWait(server, "MySQL SMTP");
			// a structural backup, listed and restored: the SMTP server saved after it is gone again
			assertEquals("0", attribute(server.call("r", "api-systemBackup", "complete", "false"), "result"));
			String strItems = "";
			for (int i = 0; i < 60 && !strItems.contains("CORBIT_SMTP"); i++, Thread.sleep(500))
				strItems = server.call("r", "api-getSystemBackupItems");
			saveSMTPAndWait(server, "Later SMTP");
			assertEquals("0", attribute(server.call("r", "api-restoreSystemBackup", "itemID", attribute(strItems, "backupItem name"), "tableList",
					"CORBIT_SMTP"), "result"));
			Thread.sleep(3000);
			assertTrue(server.waitReady());
			String strSetup = server.call("r", "api-getSystemSetup");
			assertTrue(strSetup.contains("MySQL SMTP"));
			assertFalse(strSetup.contains("Later SMTP"));
		}
		try (Connection conn = DriverManager.getConnection("jdbc:mysql://" + strHost + ":" + strPort + "/" + strSchema, strUser,
				System.getenv("MYSQL_TEST_PASSWORD")); ResultSet rset = conn.createStatement().executeQuery("SELECT COUNT(*) FROM CORBIT_SMTP"))
		{
			rset.next();
			assertEquals(1, rset.getInt(1));
		}
	}

	private static void saveSMTPAndWait(TestServer server, String strName) throws Exception
	{
		server.call("r", "api-saveSMTP", "dataXML",
				"<propertyModel class=\"se.obmevo.corbit.common.SMTPModel\"><property name=\"name\">" + strName + "</property></propertyModel>");
		String strSetup = "";
		for (int i = 0; i < 40 && !strSetup.contains(strName); i++, Thread.sleep(500))
			strSetup = server.call("r", "api-getSystemSetup");
		assertTrue(strSetup.contains(strName));
	}
}
