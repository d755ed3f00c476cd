package se.obmevo.corbit.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import javafx.scene.Scene;
import javafx.scene.control.Button;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import se.obmevo.corbit.client.broadcast.CorbitClientBroadcast;
import se.obmevo.corbit.client.smtp.SMTPSetupPane;
import se.obmevo.corbit.common.CorbitUserModel;
import se.obmevo.corbit.common.CorbitUserRole;
import se.obmevo.corbit.common.FileTrainResponseCode;
import se.obmevo.corbit.common.SMTPModel;
import se.obmevo.fx.ConnectionStatus;
import se.obmevo.util.TextUtil;

/**
 * Logs the client in to a server started beside it (ClientTestServer) the way its login does: the
 * server bridge logs in and the system setup loads; setups saved in the client then reach the
 * server.
 */
public class ClientServerTest
{
	private static CorbitServerResponse mresponseLogin;

	@BeforeAll
	public static void login() throws Exception
	{
		// The client's panes need the JavaFX toolkit, and so a display (Xvfb in CI).
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		mresponseLogin = ClientTestServer.startAndLogin();
	}

	@Test
	public void loginLoadsSetupAndSavesUser() throws Exception
	{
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
		bridge.setServlet(ClientTestServer.getServlet());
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

		ClientTestServer.runOnFX(() -> {
			SMTPSetupPane pnl = new SMTPSetupPane();
			pnl.setDataModel(mod);
			pnl.save();
		});

		SMTPModel saved = CorbitClientUtil.getSMTPManager().getDataModels().stream().filter(m -> "Mail out".equals(m.getName())).findFirst().orElse(null);
		assertNotNull(saved);
		assertEquals("smtp.test.example", saved.getHost());
		assertEquals(2525, saved.getPort());
		assertTrue(saved.getTLS());
		assertEquals("corbit@test.example", saved.getSenderEmail());
	}

	/**
	 * After login the broadcast connection is up, and a setup saved by another session on the
	 * server reaches the client's list through it.
	 */
	@Test
	public void setupSavedElsewhereReachesClientByBroadcast() throws Exception
	{
		long lEnd = System.currentTimeMillis() + 30000;
		while (CorbitClientBroadcast.getInstance().connectionStatusProperty().get() != ConnectionStatus.CONNECTED && System.currentTimeMillis() < lEnd)
			Thread.sleep(200);
		assertEquals(ConnectionStatus.CONNECTED, CorbitClientBroadcast.getInstance().connectionStatusProperty().get());

		ServerBridge bridge = new ServerBridge();
		bridge.setServlet(ClientTestServer.getServlet());
		assertEquals(FileTrainResponseCode.OK.getCode(), bridge.doLogin("admin", "admin").getResponseResult());
		SMTPModel mod = new SMTPModel();
		mod.setName("Mail elsewhere");
		mod.setHost("smtp.other.example");
		assertEquals(FileTrainResponseCode.OK.getCode(), bridge.doSave(mod).getResponseResult());

		for (lEnd = System.currentTimeMillis() + 30000; System.currentTimeMillis() < lEnd && CorbitClientUtil.getSMTPManager().getDataModels().stream().noneMatch(m -> "Mail elsewhere".equals(m.getName())); )
			Thread.sleep(200);
		assertTrue(CorbitClientUtil.getSMTPManager().getDataModels().stream().anyMatch(m -> "smtp.other.example".equals(m.getHost())));
	}

	/**
	 * A backup made with "Backup now" in the server configuration is offered for restore with its
	 * date, time and tables.
	 */
	@Test
	public void systemBackupIsListedForRestore() throws Exception
	{
		ClientTestServer.runOnFX(() -> {
			ServerConfigPane pnl = new ServerConfigPane();
			new Scene(pnl).getRoot().applyCss();
			pnl.lookupAll(".button").stream().filter(node -> node instanceof Button && TextUtil.get("backupNow").equals(((Button) node).getText()))
					.map(Button.class::cast).findFirst().get().fire();
		});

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

	/**
	 * A licence number that does not verify is refused: the client still shows the demo licence.
	 */
	@Test
	public void licenceNumberThatDoesNotVerifyIsRefused() throws Exception
	{
		CorbitClientUtil.updateLicense("0000-1111-2222-3333");
		assertTrue(CorbitClientUtil.licenseProperty().get().isDemoLicense());
	}

	/**
	 * An object answer holding one of the product's models reads; one holding any other class is
	 * refused and reads as no answer.
	 */
	@Test
	public void objectAnswerReadsModelsAndRefusesOtherClasses() throws Exception
	{
		SMTPModel mod = new SMTPModel();
		mod.setHost("smtp.object.example");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/model", exchange -> answerObject(exchange, mod));
		server.createContext("/point", exchange -> answerObject(exchange, new Point(1, 2)));
		server.start();
		try
		{
			ServerBridge bridge = new ServerBridge();
			bridge.setServlet("http://127.0.0.1:" + server.getAddress().getPort() + "/model");
			assertEquals("smtp.object.example", ((SMTPModel) bridge.postObjectResponse(Map.of("r", "api-test"))).getHost());
			bridge.setServlet("http://127.0.0.1:" + server.getAddress().getPort() + "/point");
			assertNull(bridge.postObjectResponse(Map.of("r", "api-test")));
		}
		finally
		{
			server.stop(0);
		}
	}

	/**
	 * A server location made with its testing flag set tests its server at once and shows it
	 * connected.
	 */
	@Test
	public void locationWithTestingFlagTestsItsServer() throws Exception
	{
		ServerLocation location = new ServerLocation("Tested", ClientTestServer.getServlet(), "admin", "admin", "uid-tested", true);
		try
		{
			for (long lEnd = System.currentTimeMillis() + 30000; location.connectionStatusProperty().get() != ConnectionStatus.CONNECTED && System.currentTimeMillis() < lEnd; )
				Thread.sleep(200);
			assertEquals(ConnectionStatus.CONNECTED, location.connectionStatusProperty().get());
		}
		finally
		{
			location.setTestConnection(false);
		}
	}

	private static void answerObject(HttpExchange exchange, Object obj) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ObjectOutputStream output = new ObjectOutputStream(out))
		{
			output.writeObject(obj);
		}
		exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, out.size());
		try (OutputStream body = exchange.getResponseBody())
		{
			body.write(out.toByteArray());
		}
	}
}
