package se.obmevo.corbit.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ReadOnlyLongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.scene.control.MenuBar;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.obmevo.corbit.client.login.LoginContainerPane;
import se.obmevo.fx.SizeChangeNotifyer;
import se.obmevo.util.StringUtil;

/**
 * Starts the client as its main class does and checks the login window and the stored server
 * list.
 */
public class LoginWindowTest
{
	private static Stage mstage;

	@BeforeAll
	public static void startClient() throws Exception
	{
		// The client's windows need a display (Xvfb in CI).
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		// Starts from an empty server list, as on a first start.
		CorbitClient.getLocalPreferences().remove("serverLocationXML");
		mstage = FxToolkit.registerPrimaryStage();
		FxToolkit.setupApplication(CorbitClient.class);
		WaitForAsyncUtils.waitForFxEvents();
	}

	@AfterAll
	public static void removeServerList() throws Exception
	{
		CorbitClient.getLocalPreferences().remove("serverLocationXML");
	}

	/**
	 * The login window shows, and a first start fills the server list with the local server.
	 */
	@Test
	public void loginWindowHoldsLocalServer()
	{
		assertTrue(mstage.isShowing());
		assertTrue(mstage.getScene().getRoot().lookupAll(".login-container").stream().anyMatch(n -> n instanceof LoginContainerPane));
		ServerLocation server = CorbitClient.getServerLocations().get(0);
		assertTrue(server.systemLocalPropertyImpl().get());
		assertEquals("http://localhost:1976/CorbitServlet", server.getServer());
	}

	/**
	 * A server added to the list is saved at once, and reads back with its password.
	 */
	@Test
	public void addedServerIsSavedAndReadBack() throws Exception
	{
		ServerLocation added = new ServerLocation("Test", "http://127.0.0.1:1/CorbitServlet", "admin", "secret", "uid-test", false);
		WaitForAsyncUtils.asyncFx(() -> CorbitClient.getServerLocations().add(added)).get();

		Element elRoot = StringUtil.getXMLDocument(CorbitClient.getLocalPreferences().get("serverLocationXML", "")).getDocumentElement();
		NodeList lst = elRoot.getElementsByTagName("serverLocation");
		List<ServerLocation> lstRead = new java.util.ArrayList<>();
		for (int i = 0; i < lst.getLength(); i++)
			lstRead.add(ServerLocation.parse((Element) lst.item(i)));

		assertEquals(List.of(true, false), lstRead.stream().map(s -> s.systemLocalPropertyImpl().get()).collect(Collectors.toList()));
		ServerLocation read = lstRead.get(1);
		assertEquals("uid-test", read.getUID());
		assertEquals("http://127.0.0.1:1/CorbitServlet", read.getServer());
		assertEquals("admin", read.getUserName());
		assertEquals("secret", read.getPassword());
		// The password is not stored in plain text.
		assertTrue(!CorbitClient.getLocalPreferences().get("serverLocationXML", "").contains("secret"));
	}

	/**
	 * A window sized to its scene follows content that tells of its size changes, inside the menu
	 * root's notification pane too.
	 */
	@Test
	public void autoSizedWindowFollowsContentSize() throws Exception
	{
		SizeNotifyingPane pnl = new SizeNotifyingPane();
		pnl.setPrefSize(200, 100);
		Stage stage = WaitForAsyncUtils.asyncFx(() -> {
			Stage s = new Stage();
			AppScene scene = new AppScene(new AppMenuRoot(new MenuBar(), pnl, false, false), false);
			scene.setAutoSize(true);
			s.setScene(scene);
			s.show();
			return s;
		}).get();
		WaitForAsyncUtils.asyncFx(() -> {
			pnl.setPrefSize(400, 300);
			pnl.mpropSizeChangedTime.set(System.currentTimeMillis());
		}).get();
		WaitForAsyncUtils.waitForFxEvents();
		double dWidth = stage.getScene().getWidth();
		WaitForAsyncUtils.asyncFx(stage::hide).get();
		assertEquals(400, dWidth, 0.5);
	}

	static class SizeNotifyingPane extends Pane implements SizeChangeNotifyer
	{
		final LongProperty mpropSizeChangedTime = new SimpleLongProperty();

		@Override
		public ReadOnlyLongProperty sizeChangedTimeProperty()
		{
			return mpropSizeChangedTime;
		}
	}
}
