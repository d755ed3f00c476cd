/*
 * Starts the whole server from CorbitService.main in a new temporary work folder. It then loads a
 * version 6 setup file written by the test and checks the result through the web API, the server's
 * managers and a live run. The helpers build the old plugin XML, poll a condition and find a free
 * port. The order matters: the server must be fully started before the setup is loaded, and the
 * workflow must be known to the live workflow manager before it is set running.
 */
package se.obmevo.corbit.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import se.obmevo.corbit.common.SMTPModel;
import se.obmevo.corbit.common.ScheduleModel;
import se.obmevo.corbit.common.ScheduleTask;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerWorkflowSetupModel;
import se.obmevo.corbit.server.service.CorbitService;
import se.obmevo.corbit.server.service.util.CorbitServerUtil;
import se.obmevo.util.StringUtil;

/**
 * An old version-6 setup file loaded into the running server on a fresh database: its components
 * and workflow are in the system setup, and the workflow runs.
 */
class MigrationV6UtilTest
{
	/**
	 * Builds one old-format plugin element from name and value pairs taken in turn. An odd count
	 * reads past the end of the array and throws, and only the values are escaped.
	 */
	private static String plugin(String strClass, String... rgstrParam)
	{
		StringBuilder str = new StringBuilder("<plugin class=\"").append(strClass).append("\">");
		for (int i = 0; i < rgstrParam.length; i += 2)
			str.append("<param><paramName>").append(rgstrParam[i]).append("</paramName><paramValue>").append(StringUtil.htmlEscape(rgstrParam[i + 1]))
					.append("</paramValue></param>");
		return str.append("</plugin>").toString();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException
	{
		// Polls every 100 ms up to 600 times, about 60 seconds, then asserts the condition once
		// more so that a timeout fails the test.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	private static int freePort() throws Exception
	{
		// Port 0 makes the system choose a free port, and the socket is closed on return so the
		// server can bind that number.
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	@Test
	void oldSetupFileBecomesRunningWorkflow() throws Exception
	{
		File folderWork = Files.createTempDirectory("migration").toFile();
		File folderIn = new File(folderWork, "in");
		folderIn.mkdirs();
		int iPort = freePort();
		new File(folderWork, "config").mkdirs();
		// Backslashes become slashes because a properties file reads a backslash as an escape
		// character.
		Files.writeString(new File(folderWork, "config/CorbitServerConfig.prop").toPath(), "www.port=" + iPort + "\nbroadcast.port.tcp=" + freePort()
				+ "\nversionBackupFolder=" + new File(folderWork, "versions").getAbsolutePath().replace("\\", "/") + "\n");
		// This is set before main, so the server starts with the work folder that holds the config
		// above as its current directory.
		System.setProperty("user.dir", folderWork.getAbsolutePath());
		CorbitService.main(new String[0]);
		await(() -> CorbitServerUtil.getServer() != null && CorbitServerUtil.getServer().isRunning() && !CorbitServerUtil.getServer().isStartingUp());

		File fileSetup = new File(folderWork, "OldSetup.xml");
		// Plugins refer to each other by instanceID: the workflow names source 1, and its
		// filterActionTree joins filter 2 with actions 3 and 4. Action 4 carries only an
		// instanceID. The SMTP password is given as --PW-- followed by its encoded form.
		Files.writeString(fileSetup.toPath(), "<setup version=\"6.2\">"
				+ "<smtpList>" + plugin("se.obmevo.filetrain.core.SMTPModel", "instanceID", "10", "instanceName", "Old mail", "host", "mail.test",
						"password", "--PW--" + StringUtil.encodePassword("secret")) + "</smtpList>"
				+ "<sourceList>" + plugin("se.obmevo.filetrain.source.SourceFolder", "instanceID", "1", "instanceName", "Old in", "hotfolder",
						folderIn.getAbsolutePath(), "schedule", StringUtil.formatXML(new ScheduleModel(ScheduleTask.SECONDLY).setInterval(1).toXML()))
				+ "</sourceList>"
				+ "<filterList>" + plugin("se.obmevo.filetrain.filter.FilterFile", "instanceID", "2", "instanceName", "Old files",
						"description", "Files of %STATION_NAME%") + "</filterList>"
				+ "<actionList>" + plugin("se.obmevo.filetrain.action.ActionDelete", "instanceID", "3", "instanceName", "Old delete")
				+ plugin("se.obmevo.filetrain.action.ActionNoSuch", "instanceID", "4") + "</actionList>"
				+ "<workflowList>" + plugin("se.obmevo.filetrain.core.WorkflowModel", "instanceID", "5", "instanceName", "Old flow", "sourceList", "1",
						"filterActionTree", "2#3,4") + "</workflowList></setup>");
		CorbitServerUtil.getServer().loadServerSetupFromFile(fileSetup, false, true);

		// the old file is kept as a version backup, and the next system setup holds what it held
		assertTrue(new File(folderWork, "versions").list()[0].endsWith("version 6.2.xml"));
		// A plain POST from loopback, with no login, returns the system setup.
		String strSetup = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + iPort + "/CorbitServlet"))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("r=api-getSystemSetup")).build(),
				HttpResponse.BodyHandlers.ofString()).body();
		// old station variables are renamed to workflow variables
		for (String strName : new String[] {"Old mail", "Old in", "Old files", "Old delete", "Old flow", "Files of %WORKFLOW_NAME%"})
			assertTrue(strSetup.contains(strName), strName);
		SMTPModel smtp = CorbitServer.getSMTPManager().getDataModels().stream().filter(m -> "Old mail".equals(m.getName())).findFirst().orElseThrow();
		// The password stored in encoded form reads back as plain text.
		assertEquals("secret", smtp.getModelProperty("password", ""));

		// the workflow runs its old chain: the source's files pass the filter and are deleted
		ServerWorkflowSetupModel flow = CorbitServer.getWorkflowManager().getDataModels().stream().filter(m -> "Old flow".equals(m.getName())).findFirst()
				.orElseThrow();
		// Waits until the live workflow manager holds the workflow, so that setting it running
		// acts on a loaded entry.
		await(() -> CorbitServer.getLiveWorkflowManager().getDataWithVCID(flow.getVCID()) != null);
		CorbitServer.getLiveWorkflowManager().setWorkflowRunning(flow.getVCID(), true, 0);
		File fileIn = new File(folderIn, "a.txt");
		Files.writeString(fileIn.toPath(), "old");
		// The source polls every second, and the file is gone once the source has picked it up and
		// the delete action has run.
		await(() -> !fileIn.exists());
		assertFalse(fileIn.exists());
	}
}
