package se.obmevo.corbit.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.obmevo.corbit.common.CorbitUserModel;
import se.obmevo.corbit.common.CorbitUserRole;
import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.common.SMTPModel;
import se.obmevo.corbit.client.smtp.SMTPSetupPane;
import se.obmevo.corbit.server.service.CorbitService;
import se.obmevo.fx.StageUtil;

/**
 * Logs the client in to a server started beside it (in a temporary working folder, on free ports)
 * the way its login does: the server bridge logs in and the system setup loads; setups
 * saved in the client then reach the server.
 */
public class ClientServerTest
{
	private static String mstrServlet;
	private static CorbitServerResponse mresponseLogin;
	private static Process mprocServer;

	@BeforeAll
	public static void startServer() throws Exception
	{
		// The client's panes need the JavaFX toolkit, and so a display (Xvfb in CI).
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		try
		{
			Platform.startup(() -> {});
		}
		catch (IllegalStateException e)
		{
			// already started by another test
		}
		// The client's menus list its windows, the primary one first.
		FutureTask<Void> taskStage = new FutureTask<>(() -> {
			if (StageUtil.getPrimaryStage() == null)
				StageUtil.setPrimaryStage(new Stage());
			return null;
		});
		Platform.runLater(taskStage);
		taskStage.get(30, TimeUnit.SECONDS);

		File folder = Files.createTempDirectory("corbit-server").toFile();
		new File(folder, "config").mkdirs();
		int iPort = freePort();
		Files.writeString(new File(folder, "config/CorbitServerConfig.prop").toPath(),
				"www.port=" + iPort + "\nbroadcast.port.tcp=" + freePort() + "\ninitial-admin.login=admin\ninitial-admin.password=admin\n");
		// The server runs in a process of its own, so its static state stays out of this one.
		String strClassPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
				.map(str -> new File(str).getAbsolutePath()).collect(Collectors.joining(File.pathSeparator));
		mprocServer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", strClassPath,
				CorbitService.class.getName()).directory(folder).redirectErrorStream(true).redirectOutput(new File(folder, "server.log")).start();

		mstrServlet = "http://localhost:" + iPort + "/CorbitServlet";
		ServerBridge.getCommonInstance().setServlet(mstrServlet);

		// The server takes logins once it has started up.
		long lEnd = System.currentTimeMillis() + 120000;
		do
		{
			Thread.sleep(500);
			mresponseLogin = ServerBridge.getCommonInstance().doLogin("admin", "admin");
		}
		while ((mresponseLogin == null || mresponseLogin.getResponseResult() != FileTrainResponseCode.OK.getCode()) && System.currentTimeMillis() < lEnd);
		if (mresponseLogin != null && mresponseLogin.getResponseResult() == FileTrainResponseCode.OK.getCode())
			CorbitClientUtil.startup(mresponseLogin.getResponseBodyElement());
	}

	@AfterAll
	public static void stopServer()
	{
		if (mprocServer != null)
		{
			CorbitClientUtil.shutdown();
			mprocServer.destroy();
		}
	}

	private static int freePort() throws IOException
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	@Test
	public void loginLoadsSetupAndSavesUser() throws Exception
	{
		assertNotNull(mresponseLogin);
		assertEquals(FileTrainResponseCode.OK.getCode(), mresponseLogin.getResponseResult());
		assertEquals("8.0", CorbitClientUtil.serverVersionProperty().get());
		// A fresh server runs on its demo licence.
		assertTrue(CorbitClientUtil.licenseProperty().get().isDemoLicense());
		assertTrue(!CorbitClientUtil.isReadOnly());

		CorbitUserModel user = new CorbitUserModel();
		user.setName("Editor");
		user.setLogin("editor");
		user.setPassword("pw");
		user.setRole(CorbitUserRole.READ);
		CorbitUserModel saved = CorbitClientUtil.saveUserToBackend(user);
		assertNotNull(saved);
		assertEquals("editor", saved.getLogin());

		// The saved user can log in.
		ServerBridge bridge = new ServerBridge();
		bridge.setServlet(mstrServlet);
		CorbitServerResponse responseEditor = bridge.doLogin("editor", "pw");
		assertEquals(FileTrainResponseCode.OK.getCode(), responseEditor.getResponseResult());
	}

	/**
	 * An SMTP server set up in its setup pane is saved on the server, which answers with the
	 * saved model that the client's SMTP list then holds.
	 */
	@Test
	public void smtpServerSetUpInPaneIsSavedOnServer() throws Exception
	{
		SMTPModel mod = new SMTPModel();
		mod.setName("Mail out");
		mod.setHost("smtp.test.example");
		mod.setPort(2525);
		mod.setTLS(true);
		mod.setSenderEmail("corbit@test.example");

		FutureTask<Void> task = new FutureTask<>(() -> {
			SMTPSetupPane pnl = new SMTPSetupPane();
			pnl.setDataModel(mod);
			pnl.save();
			return null;
		});
		Platform.runLater(task);
		task.get(30, TimeUnit.SECONDS);

		SMTPModel saved = CorbitClientUtil.getSMTPManager().getDataModels().stream().filter(m -> "Mail out".equals(m.getName())).findFirst().orElse(null);
		assertNotNull(saved);
		assertEquals("smtp.test.example", saved.getHost());
		assertEquals(2525, saved.getPort());
		assertTrue(saved.getTLS());
		assertEquals("corbit@test.example", saved.getSenderEmail());
	}

	/**
	 * A backup made from the client is offered for restore with its date, time and tables.
	 */
	@Test
	public void systemBackupIsListedForRestore() throws Exception
	{
		CorbitServerResponse response = ServerBridge.getCommonInstance().doSystemBackup(false);
		assertEquals(FileTrainResponseCode.OK.getCode(), response.getResponseResult());

		List<SystemBackupItem> lst = ServerBridge.getCommonInstance().doGetSystemBackupItems();
		for (long lEnd = System.currentTimeMillis() + 60000; lst.isEmpty() && System.currentTimeMillis() < lEnd; )
		{
			Thread.sleep(500);
			lst = ServerBridge.getCommonInstance().doGetSystemBackupItems();
		}
		assertEquals(1, lst.size());
		SystemBackupItem item = lst.get(0);
		assertTrue(item.getDate().matches("\\d{4}-\\d{2}-\\d{2}"), item.getName());
		assertTrue(item.getTime().matches("\\d{2}\\.\\d{2}\\.\\d{2}"), item.getName());
		assertTrue(item.tableItems().size() > 0);
	}
}
