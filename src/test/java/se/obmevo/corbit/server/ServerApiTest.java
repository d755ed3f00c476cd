/*
 * One TestServer, started once with an initial admin login and password, serves every test, so all
 * tests share its state, including the SMTP table and workflows that the restore test changes.
 * Most calls go through call with no login. The login test instead posts to another address of
 * this machine to exercise the password and the session. The other tests cover the working folder
 * and demo licence made at start, a refused licence number, and a backup followed by a one-table
 * restore.
 */
package se.obmevo.corbit.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static se.obmevo.corbit.server.TestServer.attribute;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.obmevo.corbit.common.WorkflowSetupModel;
import se.obmevo.corbit.common.wcomponent.source.SourceFolderModel;
import se.obmevo.util.StringUtil;

/**
 * The server started in an empty working folder: its start, login, the licence check and a
 * system restore, through its web API.
 */
class ServerApiTest
{
	private static TestServer mserver;

	@BeforeAll
	static void startServer() throws Exception
	{
		Properties props = new Properties();
		props.setProperty("initial-admin.login", "admin");
		props.setProperty("initial-admin.password", "s3cret");
		mserver = new TestServer(props);
	}

	@AfterAll
	static void stopServer() throws Exception
	{
		mserver.close();
	}

	/** An address of this machine that is not loopback: calls from loopback count as local admin. */
	private static String outsideAddress() throws IOException
	{
		// Takes the first IPv4 address, not link-local, of an interface that is up and not
		// loopback. It returns null when there is none, which makes the login test skip.
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			if (ni.isUp() && !ni.isLoopback())
				for (InetAddress addr : Collections.list(ni.getInetAddresses()))
					if (addr instanceof Inet4Address && !addr.isLinkLocalAddress())
						return addr.getHostAddress();
		return null;
	}

	private static String saveSMTP(String strName) throws Exception
	{
		return mserver.call("r", "api-saveSMTP", "dataXML", "<propertyModel class=\"se.obmevo.corbit.common.SMTPModel\"><property name=\"name\">"
				+ strName + "</property><property name=\"host\">localhost</property></propertyModel>");
	}

	@Test
	void startSetsUpWorkingFolderAndDemoLicence() throws Exception
	{
		assertTrue(Files.exists(mserver.getWorkingFolder().resolve("config/CorbitServerConfig.prop")));
		assertTrue(Files.isDirectory(mserver.getWorkingFolder().resolve("_db")));
		String strLogin = mserver.call("r", "api-login");
		assertEquals("3", attribute(strLogin, "license-type"), "limited (demo) licence");
		// A day is 24 × 60 × 60 × 1000 = 86,400,000 ms, and the division truncates. An end set 14
		// days after start therefore reads as 13 once any time has passed, hence the range 13 to
		// 14.
		long lDays = (Long.parseLong(attribute(strLogin, "license-demoEndTime")) - System.currentTimeMillis()) / (24L * 60 * 60 * 1000);
		assertTrue(lDays >= 13 && lDays <= 14, "demo ends in 14 days, was " + lDays);
	}

	@Test
	void loginFromOutsideNeedsTheRightPassword() throws Exception
	{
		String strHost = outsideAddress();
		assumeTrue(strHost != null, "no address besides loopback");
		String strWrong = mserver.post(strHost, Map.of("r", "api-login", "u", "admin", "p", "wrong")).body();
		// In these answers "1" marks a refused call and "0" an accepted one.
		assertEquals("1", attribute(strWrong, "result"));
		assertFalse(strWrong.contains("loginSuccess=\"true\""));
		HttpResponse<String> resp = mserver.post(strHost, Map.of("r", "api-login", "u", "admin", "p", "s3cret"));
		assertEquals("0", attribute(resp.body(), "result"));
		assertTrue(resp.body().contains("loginSuccess=\"true\""));
		// the session carries the login to the next call, and without it the call is refused
		String strSID = resp.headers().firstValue("suid").orElse("");
		assertEquals("0", attribute(mserver.post(strHost, Map.of("r", "api-getSystemSetup", "sid", strSID)).body(), "result"));
		assertEquals("1", attribute(mserver.post(strHost, Map.of("r", "api-getSystemSetup")).body(), "result"));
	}

	@Test
	void licenceNumberThatDoesNotVerifyIsRefused() throws Exception
	{
		// The licence file is read first, so the assert can show that the refused number leaves it
		// unchanged.
		String strLic = Files.readString(mserver.getWorkingFolder().resolve("lic"));
		String strAnswer = mserver.call("r", "api-updateLicense", "license", "FT008-0001X-ABCD-12345678");
		assertEquals("3", attribute(strAnswer, "license-type"));
		assertEquals(strLic, Files.readString(mserver.getWorkingFolder().resolve("lic")));
	}

	@Test
	void restoreBringsServerWorkflowsAndTablesBack() throws Exception
	{
		// a running workflow, started again after the restore
		SourceFolderModel source = new SourceFolderModel();
		source.setName("Restore in");
		source.setHotfolder(Files.createDirectories(mserver.getWorkingFolder().resolve("restore-in")).toString());
		// The component is saved before the workflow, whose item refers to it by VCID, VIID and
		// class ID.
		mserver.call("r", "api-saveWorkflowComponent", "dataXML", StringUtil.formatXML(source.toXML()));
		WorkflowSetupModel setup = new WorkflowSetupModel();
		setup.setName("Restore flow");
		setup.getWorkflowMap().addWorkflowItem(source.getVCID(), source.getVIID(), source.getClassID());
		mserver.call("r", "api-saveWorkflow", "dataXML", StringUtil.formatXML(setup.toXML()));
		mserver.systemSetupWhen("Restore flow", true);
		// The workflow is set running only once the setup lists it.
		mserver.call("r", "api-setWorkflowRunningState", "dataVCID", setup.getVCID(), "stateRun", "true");
		String strRunning = "<property name=\"runningState\">running</property>";
		assertTrue(mserver.systemSetupWhen(strRunning, true).contains(strRunning));

		saveSMTP("Before backup");
		mserver.systemSetupWhen("Before backup", true);
		mserver.call("r", "api-systemBackup", "complete", "false");
		String strItems = "";
		// Makes up to 60 calls 500 ms apart, about 30 seconds, until a backup item lists
		// CORBIT_SMTP. The first name attribute found is the item restored below.
		for (int i = 0; i < 60 && !strItems.contains("CORBIT_SMTP"); i++, Thread.sleep(500))
			strItems = mserver.call("r", "api-getSystemBackupItems");
		String strItem = attribute(strItems, "backupItem name");
		// This model is saved after the backup, so restoring only CORBIT_SMTP has to drop it.
		saveSMTP("After backup");
		mserver.systemSetupWhen("After backup", true);

		assertEquals("0", attribute(mserver.call("r", "api-restoreSystemBackup", "itemID", strItem, "tableList", "CORBIT_SMTP"), "result"));
		Thread.sleep(3000);
		assertTrue(mserver.waitReady(), "server is back after the restore");
		String strSetup = mserver.systemSetupWhen("After backup", false);
		assertTrue(strSetup.contains("Before backup"));
		assertFalse(strSetup.contains("After backup"));
		// The running state set before the backup shows again once the server is back, although
		// only the SMTP table was restored.
		assertTrue(mserver.systemSetupWhen(strRunning, true).contains(strRunning), "the workflow runs again");
	}
}
