/*
 * Starts FTP, IMAP and HTTP servers on loopback ports, points the client's setup panes and server
 * models at them, and checks the connection status each one ends with. Each pane gets a Scene and
 * a model on the JavaFX thread through fx. assertPaneStatus then polls the graphic of the pane's
 * dialog bottom node for a style class starting with connection-status-, because the pane's test
 * finishes after the call that started it. Server models are checked with checkConnection, and
 * their status is read back on the JavaFX thread. Models are added to the shared server managers
 * of CorbitClientUtil and stay there, so later tests in the same JVM see them.
 */
package se.obmevo.corbit.client.panes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.cargo.CargoServerSetupPane;
import se.obmevo.corbit.client.cargo.ClientCargoServerModel;
import se.obmevo.corbit.client.googleAdManager.ClientGAMServerModel;
import se.obmevo.corbit.client.googleAdManager.GAMServerSetupPane;
import se.obmevo.corbit.client.portfolio.ClientPortfolioServerModel;
import se.obmevo.corbit.client.portfolio.PortfolioCatalogComboBox;
import se.obmevo.corbit.client.portfolio.PortfolioServerComboBox;
import se.obmevo.corbit.client.portfolio.PortfolioServerSetupPane;
import se.obmevo.corbit.client.workflowcomponent.action.ClientActionCargoModel;
import se.obmevo.corbit.client.workflowcomponent.action.ClientActionDatabaseModel;
import se.obmevo.corbit.client.workflowcomponent.action.ClientActionGAMModel;
import se.obmevo.corbit.client.workflowcomponent.action.ClientActionObmevoDisplayAdsModel;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionDatabasePane;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionGAMPane;
import se.obmevo.corbit.client.workflowcomponent.action.setup.ActionObmevoDisplayAdsPane;
import se.obmevo.corbit.client.workflowcomponent.source.ClientSourceEmailModel;
import se.obmevo.corbit.client.workflowcomponent.source.ClientSourceFTPModel;
import se.obmevo.corbit.client.workflowcomponent.source.ClientSourcePortfolioCatalogModel;
import se.obmevo.corbit.client.workflowcomponent.source.setup.SourceEmailPane;
import se.obmevo.corbit.client.workflowcomponent.source.setup.SourceFTPPane;
import se.obmevo.corbit.client.workflowcomponent.source.setup.SourcePortfolioCatalogPane;
import se.obmevo.corbit.common.cargo.CargoServerModel;
import se.obmevo.core.APropertyModel;
import se.obmevo.core.ftp.FTPConnectionType;
import se.obmevo.database.DatabaseConnectionType;
import se.obmevo.database.DatabaseDestinationType;
import se.obmevo.fx.ASetupPane;
import se.obmevo.fx.StageUtil;
import se.obmevo.mail.EmailProtocol;
import se.obmevo.util.StringUtil;
import standin.CargoStandIn;
import standin.DisplayAdsStandIn;
import standin.GoogleAdManagerStandIn;
import standin.PortfolioStandIn;

/**
 * The connection tests of the setup panes against hosts on loopback: a pane given a model tests
 * its connection and shows the result; the server models of Cargo, Google Ad Manager and
 * Portfolio test theirs through their bridges (as the action panes that pick them do).
 */
public class ConnectionTestsTest
{
	@BeforeAll
	public static void startToolkit() throws Exception
	{
		// Without a display the JavaFX toolkit cannot start, so every test in the class is skipped
		// instead of failed.
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		try
		{
			// Platform.startup throws IllegalStateException when the toolkit already runs in this
			// JVM, so the catch lets this class run after another class that started it.
			Platform.startup(() -> {});
		}
		catch (IllegalStateException e)
		{
			// already started by another test
		}
		// the client's debug window (which a Portfolio login logs to) lists the windows, the primary one first
		fx(() -> {
			// A primary stage is set only when none exists, so one registered by an earlier test
			// is kept; the Stage is created inside fx because stages must be built on the JavaFX
			// thread.
			if (StageUtil.getPrimaryStage() == null)
				StageUtil.setPrimaryStage(new Stage());
			return null;
		});
	}

	/**
	 * Queues the call on the JavaFX thread and blocks the caller until it ends. An exception from
	 * the call comes out of get wrapped in ExecutionException, and a call lasting over 60 seconds
	 * ends in TimeoutException. Called from the JavaFX thread itself, the task would wait behind
	 * its caller and time out.
	 */
	static <T> T fx(Callable<T> call) throws Exception
	{
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		return task.get(60, TimeUnit.SECONDS);
	}

	/**
	 * Binding port 0 makes the OS choose a free port; try-with-resources closes the socket on
	 * return, which frees the port for the caller to bind.
	 */
	static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	/** The status its label shows ("connected", "error", ...), or null while none. */
	static String status(Node node)
	{
		// The node's own label graphic is searched first: the first style class of a graphic child
		// that starts with connection-status- gives the status, so connection-status-error yields
		// error.
		if (node instanceof Labeled && ((Labeled) node).getGraphic() instanceof Parent)
			for (Node rgn : ((Parent) ((Labeled) node).getGraphic()).getChildrenUnmodifiable())
				for (String str : rgn.getStyleClass())
					if (str.startsWith("connection-status-"))
						return str.substring("connection-status-".length());
		// Otherwise the children are searched depth first, and the first status found wins.
		if (node instanceof Parent)
			for (Node child : ((Parent) node).getChildrenUnmodifiable())
				if (status(child) != null)
					return status(child);
		// Also reached for a null node, since instanceof is false for null.
		return null;
	}

	/** Opens the pane with the model and waits for its connection test to end. */
	static void assertPaneConnects(ASetupPane<?> pnlCreated, APropertyModel mod) throws Exception
	{
		// The pane is placed in a Scene before it gets its model, both on the JavaFX thread; the
		// Scene object itself is not kept.
		ASetupPane<?> pnl = fx(() -> {
			new Scene(pnlCreated);
			pnlCreated.setDataModel(mod);
			return pnlCreated;
		});
		assertPaneStatus(pnl, "connected");
	}

	/** Waits for the pane's connection test to end with the status. */
	static void assertPaneStatus(ASetupPane<?> pnl, String strExpected) throws Exception
	{
		String strStatus = null;
		// Polls every 200 ms for up to 30 seconds and stops early only on the expected status; on
		// timeout strStatus holds the last status read, possibly null, which the assertion then
		// reports.
		for (long lEnd = System.currentTimeMillis() + 30000; System.currentTimeMillis() < lEnd; Thread.sleep(200))
		{
			strStatus = fx(() -> status(pnl.dialogBottomProperty().get()));
			if (strExpected.equals(strStatus))
				break;
		}
		// The dialog bottom's label text is read only to serve as the failure message, so a failed
		// assertion shows what the pane reported.
		String strText = fx(() -> pnl.dialogBottomProperty().get() instanceof Labeled ? ((Labeled) pnl.dialogBottomProperty().get()).getText() : "");
		assertEquals(strExpected, strStatus, strText);
	}

	/** Tests the connection; a status reported on the JavaFX thread is read there, after it. */
	static void assertModelConnects(APropertyModel mod) throws Exception
	{
		mod.checkConnection();
		// The failure message joins the status text and tooltip, both read on the JavaFX thread
		// like the status itself.
		assertEquals("connected", fx(mod::getConnectionStatus), fx(() -> mod.getConnectionStatusText() + " " + mod.getConnectionStatusTooltip()));
	}

	@Test
	public void ftpSourceConnects() throws Exception
	{
		// A temporary directory with one file becomes the FTP user's home, which the model's path
		// / refers to.
		Path path = Files.createTempDirectory("ftp");
		Files.writeString(path.resolve("a.txt"), "a");
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("localhost");
		// Port 0 makes the listener take a free port; the bound port is read back from the
		// factory's listener after the server has started.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("user");
		user.setPassword("pw");
		user.setHomeDirectory(path.toString());
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		try
		{
			ClientSourceFTPModel mod = new ClientSourceFTPModel();
			mod.setFTPConnectionType(FTPConnectionType.FTP);
			mod.setFTPServerAddress("localhost");
			// Read after server.start, so this is the port actually bound, not the 0 set above.
			mod.setFTPServerPort(factory.getListener("default").getPort());
			mod.setFTPUser("user");
			mod.setFTPPassword("pw");
			mod.setFTPServerPath("/");
			SourceFTPPane pnl = fx(SourceFTPPane::new);
			assertPaneConnects(pnl, mod);
			// a password typed in the pane is tested as the user types it
			fx(() -> {
				// Every password field of the pane gets the wrong text, and no save is made; the
				// status is expected to turn to error from the typing alone.
				pnl.lookupAll(".password-field").forEach(node -> ((PasswordField) node).setText("wrong"));
				return null;
			});
			assertPaneStatus(pnl, "error");
			// opened again on its model, the pane tests and shows the connection again
			fx(() -> {
				// Because the model still holds pw, the renewed test coming back as connected also
				// shows that the typed password did not reach mod.
				pnl.setDataModel(mod);
				return null;
			});
			assertPaneStatus(pnl, "connected");
		}
		finally
		{
			// Stopped in finally so the server's port is released even when an assertion fails.
			server.stop();
		}
	}

	@Test
	public void emailSourceConnects() throws Exception
	{
		// setUser creates the mailbox in@localhost with login in and password pw, the credentials
		// the model uses below.
		GreenMail mail = new GreenMail(new ServerSetup(freePort(), "localhost", "imap"));
		mail.setUser("in@localhost", "in", "pw");
		mail.start();
		try
		{
			ClientSourceEmailModel mod = new ClientSourceEmailModel();
			mod.setProtocol(EmailProtocol.IMAP);
			mod.setServerAddress("localhost");
			mod.setServerPort(mail.getImap().getPort());
			mod.setAccountLogin("in");
			mod.setAccountPassword("pw");
			mod.setServerFolder("INBOX");
			assertPaneConnects(fx(SourceEmailPane::new), mod);
		}
		finally
		{
			mail.stop();
		}
	}

	/** Runs when MYSQL_TEST_USER, MYSQL_TEST_PASSWORD and MYSQL_TEST_SCHEMA name a MySQL/MariaDB account (as .ci/run does). */
	@Test
	public void databaseActionConnects() throws Exception
	{
		assumeTrue(System.getenv("MYSQL_TEST_USER") != null, "no MySQL test account given");
		ClientActionDatabaseModel mod = new ClientActionDatabaseModel();
		mod.setDatabaseConnectionType(DatabaseConnectionType.MYSQL);
		mod.setDatabaseServerAddress(System.getenv().getOrDefault("MYSQL_TEST_HOST", "127.0.0.1"));
		// Host and port fall back to defaults; parseInt throws NumberFormatException if
		// MYSQL_TEST_PORT is set to something that is not a number.
		mod.setDatabaseServerPort(Integer.parseInt(System.getenv().getOrDefault("MYSQL_TEST_PORT", "3306")));
		mod.setDatabaseDestinationType(DatabaseDestinationType.SID);
		mod.setDatabaseSID(System.getenv("MYSQL_TEST_SCHEMA"));
		mod.setDatabaseUser(System.getenv("MYSQL_TEST_USER"));
		mod.setDatabasePassword(System.getenv("MYSQL_TEST_PASSWORD"));
		assertPaneConnects(fx(ActionDatabasePane::new), mod);
	}

	@Test
	public void displayAdsActionConnects() throws Exception
	{
		DisplayAdsStandIn server = new DisplayAdsStandIn();
		// start(0) returns the port the server bound, and the upload URL is built from it.
		int iPort = server.start(0);
		try
		{
			ClientActionObmevoDisplayAdsModel mod = new ClientActionObmevoDisplayAdsModel();
			mod.setServerURL("http://127.0.0.1:" + iPort + "/ads/upload");
			assertPaneConnects(fx(ActionObmevoDisplayAdsPane::new), mod);
		}
		finally
		{
			server.stop();
		}
	}

	/** The GAM action pane tests the server picked in it, again when it is opened anew. */
	@Test
	public void gamActionPaneTestsItsServer() throws Exception
	{
		// Built with the credentials client, secret and refresh, the same values gamServer writes
		// into the config, except that the secret differs when wrong is passed.
		GoogleAdManagerStandIn gam = new GoogleAdManagerStandIn("client", "secret", "refresh");
		try
		{
			int iPort = gam.start(0);
			ClientGAMServerModel modRight = gamServer(iPort, "secret"), modWrong = gamServer(iPort, "wrong");
			ClientActionGAMModel mod = new ClientActionGAMModel();
			ActionGAMPane pnl = fx(() -> {
				// Both server models are added to the shared GAM server manager before the pane is
				// created, so its combo box can offer them; they stay in the manager after this
				// test.
				CorbitClientUtil.getGAMServerManager().getDataModels().addAll(modRight, modWrong);
				ActionGAMPane pnlCreated = new ActionGAMPane();
				new Scene(pnlCreated);
				pnlCreated.setDataModel(mod);
				return pnlCreated;
			});
			// The server combo box is the one whose items contain modRight; get throws
			// NoSuchElementException if no combo box lists it.
			ComboBox<Object> cmb = fx(() -> pnl.lookupAll(".combo-box").stream().map(node -> (ComboBox<Object>) node)
					.filter(node -> node.getItems().contains(modRight)).findFirst().get());
			fx(() -> {
				cmb.setValue(modRight);
				return null;
			});
			assertPaneStatus(pnl, "connected");
			fx(() -> {
				// Setting the model again before picking modWrong checks that a pane opened anew
				// still tests the server picked in it.
				pnl.setDataModel(mod);
				cmb.setValue(modWrong);
				return null;
			});
			assertPaneStatus(pnl, "error");
		}
		finally
		{
			gam.stop();
		}
	}

	/**
	 * The config is a properties text with one key per line. The endpoint and token URL point at
	 * the loopback port, and only clientSecret varies, so gamServer(p, "secret") and gamServer(p,
	 * "wrong") differ in that single line.
	 */
	static ClientGAMServerModel gamServer(int iPort, String strSecret)
	{
		ClientGAMServerModel mod = new ClientGAMServerModel();
		mod.setGAMNetworkCode("1234");
		mod.setGAMConfig("api.admanager.applicationName=test\napi.admanager.clientId=client\napi.admanager.clientSecret=" + strSecret + "\n"
				+ "api.admanager.refreshToken=refresh\napi.admanager.endpoint=http://127.0.0.1:" + iPort + "/\n"
				+ "api.admanager.tokenServerUrl=http://127.0.0.1:" + iPort + "/token\n");
		return mod;
	}

	@Test
	public void cargoAndPortfolioServersConnect() throws Exception
	{
		CargoStandIn cargo = new CargoStandIn("user", "pw");
		// Creates a News folder inside a fresh temporary directory; that directory, its parent, is
		// the catalog root, so exactly one catalog, News, is expected.
		Path pathCatalogs = Files.createDirectories(Files.createTempDirectory("catalogs").resolve("News"));
		PortfolioStandIn portfolio = new PortfolioStandIn(pathCatalogs.getParent().toFile(), "user", "pw", null);
		try
		{
			ClientCargoServerModel modCargo = new ClientCargoServerModel();
			modCargo.setHost("http://127.0.0.1");
			// The port the server bound is passed straight into the model.
			modCargo.setCargoServerPort(cargo.start(0));
			modCargo.setCargoUser("user");
			modCargo.setCargoPassword("pw");
			assertModelConnects(modCargo);

			ClientPortfolioServerModel modPortfolio = new ClientPortfolioServerModel();
			modPortfolio.setHost("http://127.0.0.1");
			modPortfolio.setPortfolioServerPort(portfolio.start(0));
			modPortfolio.setPortfolioUser("user");
			modPortfolio.setPortfolioPassword("pw");
			assertModelConnects(modPortfolio);
			// the bridge lists the catalogs on the JavaFX thread
			assertEquals(List.of("News"), fx(() -> modPortfolio.getBridge().catalogs().stream().map(Object::toString).toList()));
		}
		finally
		{
			cargo.stop();
			portfolio.stop();
		}
	}

	/** The Cargo, GAM and Portfolio server panes test the server edited in them as they open and as it is edited. */
	@Test
	public void serverPanesTestTheEditedServer() throws Exception
	{
		CargoStandIn cargo = new CargoStandIn("user", "pw");
		GoogleAdManagerStandIn gam = new GoogleAdManagerStandIn("client", "secret", "refresh");
		PortfolioStandIn portfolio = new PortfolioStandIn(Files.createTempDirectory("catalogs").toFile(), "user", "pw", null);
		int iPortCargo = cargo.start(0), iPortGAM = gam.start(0), iPortPortfolio = portfolio.start(0);
		try
		{
			ClientCargoServerModel modCargo = new ClientCargoServerModel();
			modCargo.setHost("http://127.0.0.1");
			modCargo.setCargoServerPort(iPortCargo);
			modCargo.setCargoUser("user");
			modCargo.setCargoPassword("pw");
			CargoServerSetupPane pnlCargo = fx(CargoServerSetupPane::new);
			// Once the pane shows connected, a wrong typed password must turn it to error, and
			// setting the unchanged modCargo again must bring connected back.
			assertPaneConnects(pnlCargo, modCargo);
			fx(() -> {
				pnlCargo.lookupAll(".password-field").forEach(node -> ((PasswordField) node).setText("wrong"));
				return null;
			});
			assertPaneStatus(pnlCargo, "error");
			// opened again on the saved server
			fx(() -> {
				pnlCargo.setDataModel(modCargo);
				return null;
			});
			assertPaneStatus(pnlCargo, "connected");

			GAMServerSetupPane pnlGAM = fx(GAMServerSetupPane::new);
			// The Scene and model are set here instead of through assertPaneConnects, because the
			// first status expected is error, not connected.
			fx(() -> {
				new Scene(pnlGAM);
				pnlGAM.setDataModel(gamServer(iPortGAM, "wrong"));
				return null;
			});
			assertPaneStatus(pnlGAM, "error");
			// the corrected configuration reaches the test
			fx(() -> {
				// The config text area is found by its clientSecret line and gets the config with
				// the right secret; get throws if no text area holds that line.
				pnlGAM.lookupAll(".text-area").stream().map(TextArea.class::cast).filter(ta -> ta.getText().contains("clientSecret")).findFirst().get()
						.setText(gamServer(iPortGAM, "secret").getGAMConfig());
				return null;
			});
			assertPaneStatus(pnlGAM, "connected");

			ClientPortfolioServerModel modPortfolio = new ClientPortfolioServerModel();
			modPortfolio.setHost("http://127.0.0.1");
			modPortfolio.setPortfolioServerPort(iPortPortfolio);
			modPortfolio.setPortfolioUser("user");
			modPortfolio.setPortfolioPassword("pw");
			assertPaneConnects(fx(PortfolioServerSetupPane::new), modPortfolio);
		}
		finally
		{
			cargo.stop();
			gam.stop();
			portfolio.stop();
		}
	}

	/** A new Portfolio catalog source lists the catalogs of the server picked in it. */
	@Test
	public void portfolioSourceListsCatalogsOfPickedServer() throws Exception
	{
		// Two catalog folders, News and Sports, which the combo box is expected to list, sorted by
		// name.
		Path path = Files.createTempDirectory("catalogs");
		Files.createDirectories(path.resolve("News"));
		Files.createDirectories(path.resolve("Sports"));
		PortfolioStandIn portfolio = new PortfolioStandIn(path.toFile(), "user", "pw", null);
		try
		{
			ClientPortfolioServerModel server = new ClientPortfolioServerModel();
			server.setName("Catalogs");
			server.setHost("http://127.0.0.1");
			server.setPortfolioServerPort(portfolio.start(0));
			server.setPortfolioUser("user");
			server.setPortfolioPassword("pw");
			ComboBox<?> cmbCatalog = fx(() -> {
				// The server goes into the shared Portfolio manager before the pane is built, so
				// the pane's server combo box can offer it.
				CorbitClientUtil.getPortfolioServerManager().getDataModels().add(server);
				SourcePortfolioCatalogPane pnl = new SourcePortfolioCatalogPane();
				new Scene(pnl).getRoot().applyCss();
				pnl.setDataModel(new ClientSourcePortfolioCatalogModel());
				((PortfolioServerComboBox) pnl.lookup(".portfolio-combo")).setValue(server);
				return (PortfolioCatalogComboBox) pnl.lookup(".portfolio-catalog-combo");
			});
			List<String> lst = null;
			// Polls until at least two items arrive or 30 seconds pass, since the catalogs load
			// after the pick; a third item would still fail the equality check that follows.
			for (long lEnd = System.currentTimeMillis() + 30000; System.currentTimeMillis() < lEnd && (lst == null || lst.size() < 2); Thread.sleep(200))
				lst = fx(() -> cmbCatalog.getItems().stream().map(Object::toString).sorted().toList());
			assertEquals(List.of("News", "Sports"), lst);
		}
		finally
		{
			portfolio.stop();
		}
	}

	/** A Cargo action read before its server is loaded keeps the server's VCID and is linked once the server arrives. */
	@Test
	public void cargoActionReadBeforeItsServerKeepsServerVCID() throws Exception
	{
		ClientActionCargoModel mod = new ClientActionCargoModel();
		// The XML holds only a serverVCID property, and the Cargo manager has no server with that
		// VCID yet.
		mod.setXML(StringUtil.getXMLRootElement("<propertyModel><property name=\"serverVCID\">late-cargo</property></propertyModel>"));
		assertEquals("late-cargo", mod.getCargoServerVCID());
		CargoServerModel server = new CargoServerModel();
		server.setVCID("late-cargo");
		fx(() -> {
			// change puts the server into the shared Cargo manager on the JavaFX thread; after
			// that the action is expected to refer to this same object.
			CorbitClientUtil.getCargoServerManager().change(server);
			return null;
		});
		// assertSame checks object identity, so an equal but separate server model would fail.
		assertSame(server, mod.cargoServerProperty());
	}
}
