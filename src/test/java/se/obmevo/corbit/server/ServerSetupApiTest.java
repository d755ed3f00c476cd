/*
 * Drives one server process, shared by every test, through its HTTP API as the loopback admin.
 * Each setup model is posted as formatted XML and deleted by its VCID. Because saves reach the
 * system setup asynchronously, `systemSetupWhen` polls `api-getSystemSetup` until the text appears
 * or disappears. Other tests cover running a workflow, saving tool and config values, the day
 * session, a test email caught by a GreenMail SMTP server, and multipart upload with its redirect
 * rule. JUnit may run the tests in any order, so each one checks only what it or the server's
 * startup creates.
 */
package se.obmevo.corbit.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.obmevo.corbit.server.TestServer.attribute;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import se.obmevo.core.AVersionModel;
import se.obmevo.corbit.client.cargo.ClientCargoServerModel;
import se.obmevo.corbit.client.googleAdManager.ClientGAMServerModel;
import se.obmevo.corbit.client.portfolio.ClientPortfolioServerModel;
import se.obmevo.corbit.common.BucketModel;
import se.obmevo.corbit.common.CorbitUserModel;
import se.obmevo.corbit.common.CorbitUserRole;
import se.obmevo.corbit.common.IPTCModel;
import se.obmevo.corbit.common.SMTPModel;
import se.obmevo.corbit.common.ScheduleModel;
import se.obmevo.corbit.common.ScheduleTask;
import se.obmevo.corbit.common.WorkflowSetupModel;
import se.obmevo.corbit.common.wcomponent.source.SourceFolderModel;
import se.obmevo.corbit.common.xmp.XMPModel;
import se.obmevo.external.ClientFFmpeg;
import se.obmevo.util.StringUtil;

/**
 * Each kind of setup model saved and deleted through the web API as the client posts it, seen in
 * (and then gone from) the next system setup; the other setup calls of the API.
 */
class ServerSetupApiTest
{
	private static TestServer mserver;

	@BeforeAll
	static void startServer() throws Exception
	{
		// With empty properties, only the two ports `TestServer` adds reach the config file. The
		// constructor returns once `api-login` answers `result="0"`, or throws `IOException`.
		mserver = new TestServer(new Properties());
	}

	@AfterAll
	static void stopServer() throws Exception
	{
		// Destroys the process, which runs the server's shutdown hook, and deletes the temporary
		// working folder with everything the tests wrote.
		mserver.close();
	}

	/**
	 * Save, wait until the VCID shows up, delete by that VCID, then wait until it is gone. The
	 * lookup by the model's own VCID shows that the server keeps the VCID the client gave. Request
	 * names serve as assertion messages, so a failure names the call.
	 */
	private static void saveThenDelete(String strSave, String strDelete, AVersionModel mod) throws Exception
	{
		// `attribute` returns the first `result="..."` in the answer; `"0"` means the call
		// succeeded.
		assertEquals("0", attribute(mserver.call("r", strSave, "dataXML", StringUtil.formatXML(mod.toXML())), "result"), strSave);
		// After 40 polls 500 ms apart (about 20 s), `systemSetupWhen` returns the last answer
		// anyway, so this `contains` check is what fails if the save never lands.
		assertTrue(mserver.systemSetupWhen(mod.getVCID(), true).contains(mod.getVCID()), strSave);
		assertEquals("0", attribute(mserver.call("r", strDelete, "dataVCID", mod.getVCID()), "result"), strDelete);
		// With `false`, the poll waits for the VCID to vanish instead.
		assertFalse(mserver.systemSetupWhen(mod.getVCID(), false).contains(mod.getVCID()), strDelete);
	}

	@Test
	void sharedSetupModelsAreSavedAndDeleted() throws Exception
	{
		SMTPModel smtp = new SMTPModel();
		smtp.setName("Mail");
		smtp.setHost("localhost");
		saveThenDelete("api-saveSMTP", "api-deleteSMTP", smtp);
		BucketModel bucket = new BucketModel();
		bucket.setKey("region");
		bucket.setValue("north");
		saveThenDelete("api-saveSystemBucket", "api-deleteSystemBucket", bucket);
		IPTCModel iptc = new IPTCModel();
		iptc.setName("Custom field");
		iptc.setField(200);
		saveThenDelete("api-saveIPTC", "api-deleteIPTC", iptc);
		XMPModel xmp = new XMPModel();
		xmp.setName("Custom XMP");
		xmp.setPrefix("t");
		xmp.setNamespaceURI("http://example.com/t/");
		xmp.setPropertyName("tag");
		saveThenDelete("api-saveXMP", "api-deleteXMP", xmp);
		CorbitUserModel user = new CorbitUserModel();
		user.setLogin("reader");
		user.setPassword("pw");
		user.setRole(CorbitUserRole.READ);
		saveThenDelete("api-saveUser", "api-deleteUser", user);
		ClientCargoServerModel cargo = new ClientCargoServerModel();
		cargo.setName("Cargo");
		saveThenDelete("api-saveCargoServer", "api-deleteCargoServer", cargo);
		ClientGAMServerModel gam = new ClientGAMServerModel();
		gam.setName("GAM");
		gam.setGAMNetworkCode("123");
		saveThenDelete("api-saveGAMServer", "api-deleteGAMServer", gam);
		ClientPortfolioServerModel portfolio = new ClientPortfolioServerModel();
		portfolio.setName("Catalogs");
		portfolio.setHost("localhost");
		saveThenDelete("api-savePortfolioServer", "api-deletePortfolioServer", portfolio);
	}

	@Test
	void workflowAndComponentAreSavedRunAndDeleted() throws Exception
	{
		// The hotfolder must be a real directory, so it is created under the working folder first.
		SourceFolderModel source = new SourceFolderModel();
		source.setName("In");
		source.setHotfolder(Files.createDirectories(mserver.getWorkingFolder().resolve("in")).toString());
		saveThenDelete("api-saveWorkflowComponent", "api-deleteWorkflowComponent", source);
		// The component is saved again after its delete, now with a secondly schedule of interval
		// 7.
		source.setSchedule(new ScheduleModel(ScheduleTask.SECONDLY).setInterval(7));
		assertEquals("0", attribute(mserver.call("r", "api-saveWorkflowComponent", "dataXML", StringUtil.formatXML(source.toXML())), "result"));
		// The search text is escaped XML because the setup answer carries the component's property
		// XML as escaped text.
		assertTrue(mserver.systemSetupWhen("&lt;property name=\"interval\"&gt;7&lt;", true).contains("&lt;property name=\"interval\"&gt;7&lt;"), "the schedule is kept");

		WorkflowSetupModel setup = new WorkflowSetupModel();
		setup.setName("Flow");
		// The workflow refers to the source component by its VCID, VIID and class ID.
		setup.getWorkflowMap().addWorkflowItem(source.getVCID(), source.getVIID(), source.getClassID());
		assertEquals("0", attribute(mserver.call("r", "api-saveWorkflow", "dataXML", StringUtil.formatXML(setup.toXML())), "result"));
		assertTrue(mserver.systemSetupWhen(setup.getVCID(), true).contains(setup.getVCID()));
		assertEquals("0", attribute(mserver.call("r", "api-setWorkflowRunningState", "dataVCID", setup.getVCID(), "stateRun", "true"), "result"));
		// This answer is JSON, not XML; with `loadHandled` set it must hold a `handlers` key.
		JSONObject json = new JSONObject(mserver.call("r", "api-loadWorkflowObjectDetails", "wVCID", setup.getVCID(), "loadHandled", "true"));
		assertTrue(json.has("handlers"), json.toString());
		// `post` is used instead of `call` because only the HTTP status is checked here; an empty
		// ID list is still answered with 200.
		assertEquals(200, mserver.post("127.0.0.1", Map.of("r", "api-deleteWorkflowHandlers", "databaseIDList", "")).statusCode());
		assertEquals("0", attribute(mserver.call("r", "api-deleteWorkflow", "dataVCID", setup.getVCID()), "result"));
		assertFalse(mserver.systemSetupWhen(setup.getVCID(), false).contains(setup.getVCID()));
	}

	@Test
	void toolSetupAndServerConfigAreSaved() throws Exception
	{
		ClientFFmpeg tool = new ClientFFmpeg();
		tool.setUserExecutablePath("/opt/tools/ffmpeg-test");
		// `toolID` tells the server which integration tool the setup XML belongs to; the
		// executable path need not exist, since only its storage is checked.
		assertEquals("0", attribute(mserver.call("r", "api-saveIntegrationToolSetup", "toolID", tool.getExternalToolID(), "dataXML",
				StringUtil.formatXML(tool.getSetupXML())), "result"));
		assertTrue(mserver.systemSetupWhen("/opt/tools/ffmpeg-test", true).contains("/opt/tools/ffmpeg-test"));

		// Two known keys and one unknown key; the call still reports success.
		assertEquals("0", attribute(mserver.call("r", "api-saveServerConfigValues", "systemBackupInterval", "12", "logFolderCleanupDays", "7",
				"notAKey", "x"), "result"));
		// Saving values keeps the entries already in the config file, such as the port
		// `TestServer` wrote.
		assertTrue(Files.readString(mserver.getWorkingFolder().resolve("config/CorbitServerConfig.prop")).contains("www.port=" + mserver.getPort()));
		// the client reads the server's settings from its login answer
		String strLogin = mserver.call("r", "api-login");
		// `(?s)` lets `.` match across the line breaks of the login XML; the value 12 must sit in
		// the element whose key attribute is `systemBackupInterval`.
		assertTrue(strLogin.matches("(?s).*key=\"systemBackupInterval\"[^>]*>12<.*"), strLogin);
		assertFalse(strLogin.contains("notAKey"));
	}

	@Test
	void todaysServerSessionIsInTheStatistics() throws Exception
	{
		// the server opened today's session when it started; the first session of a day is kept
		String strSetup = mserver.call("r", "api-getSystemSetup");
		// Passes only if a `DaySession` element has a `StartTime` element as its first child,
		// allowing whitespace in between.
		assertTrue(strSetup.matches("(?s).*<DaySession[^>]*>\\s*<StartTime.*"), strSetup);
	}

	@Test
	void testEmailReachesTheMailServer() throws Exception
	{
		// Port 0 lets GreenMail pick a free port, which is read back for the SMTP model.
		GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		try
		{
			SMTPModel smtp = new SMTPModel();
			smtp.setHost("127.0.0.1");
			smtp.setPort(mail.getSmtp().getPort());
			smtp.setSenderEmail("server@example.com");
			// This request name has no `api-` prefix; field `e` gives the recipient.
			assertEquals("0", attribute(mserver.call("r", "sendTestEmail", "smtp", StringUtil.formatXML(smtp.toXML()), "e", "admin@example.com"), "result"));
			assertEquals("admin@example.com", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
		}
		finally
		{
			mail.stop();
		}
	}

	@Test
	void uploadStoresFileAndData() throws Exception
	{
		// The `nanoTime` suffix keeps the boundary from occurring inside the part contents.
		String strBoundary = "----b" + System.nanoTime();
		// Three parts: the request name `r`, a `data-` field and the file. The server reads `r`
		// from the multipart body here, not from a URL-encoded one.
		String strBody = "--" + strBoundary + "\r\nContent-Disposition: form-data; name=\"r\"\r\n\r\nupi-upload\r\n"
				+ "--" + strBoundary + "\r\nContent-Disposition: form-data; name=\"data-tag-title\"\r\n\r\nHello\r\n"
				+ "--" + strBoundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"note.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nsome text\r\n--" + strBoundary + "--\r\n";
		// Built by hand because `TestServer.post` only sends URL-encoded forms.
		HttpResponse<String> resp = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + mserver.getPort() + "/CorbitServlet"))
				.header("Content-Type", "multipart/form-data; boundary=" + strBoundary).POST(HttpRequest.BodyPublishers.ofString(strBody)).build(),
				HttpResponse.BodyHandlers.ofString());
		// An upload is answered with plain text `1`, not XML.
		assertEquals("1", resp.body().trim());
		// Where the server stores uploads is not fixed by the test, so the whole working folder is
		// searched for `note.txt`.
		try (var stream = Files.walk(mserver.getWorkingFolder()))
		{
			Path path = stream.filter(p -> p.getFileName().toString().equals("note.txt")).findFirst().orElseThrow();
			assertEquals("some text", Files.readString(path));
			try (var data = Files.list(path.getParent()))
			{
				// Some `.xml` file must sit beside the stored file; the test takes it as the saved
				// form data.
				assertTrue(data.anyMatch(p -> p.toString().endsWith(".xml")));
			}
		}
	}

	@Test
	void uploadRedirectsOnlyWithinTheServer() throws Exception
	{
		// The JDK `HttpClient` does not follow redirects by default, so the 302 and its `Location`
		// header are seen directly. A path on the same server is redirected to.
		HttpResponse<String> resp = mserver.post("127.0.0.1", Map.of("r", "upi-upload", "data-tag-title", "Hello", "responseRedirect", "/thanks.html"));
		assertEquals(302, resp.statusCode());
		assertEquals("/thanks.html", resp.headers().firstValue("Location").orElse(""));
		// An absolute URL to another host gets no redirect: the answer is 200 with the usual `1`.
		resp = mserver.post("127.0.0.1", Map.of("r", "upi-upload", "data-tag-title", "Hello", "responseRedirect", "https://example.com/thanks.html"));
		assertEquals(200, resp.statusCode());
		assertEquals("1", resp.body().trim());
	}
}
