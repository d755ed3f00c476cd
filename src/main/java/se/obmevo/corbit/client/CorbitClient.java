/*
 * Runs the Corbit desktop client as a JavaFX application: init registers the BouncyCastle
 * provider, folder managers and fonts, then start loads locale text, icons and saved server
 * locations and shows a fixed-size login scene. login replaces it with the main pane, restores
 * saved window bounds and attaches one shared listener that writes the bounds to preferences on
 * every move or resize; logout returns to the login scene, which detaches that listener. Server
 * locations sit in a static observable list whose change listener compares it with a snapshot list
 * and rewrites the XML preference when something differs. Most state is static and created lazily
 * on first access.
 */
package se.obmevo.corbit.client;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.util.Callback;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.markdownwriterfx.options.Options;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.obmevo.corbit.client.login.LoginContainerPane;
import se.obmevo.corbit.common.util.CorbitWorkflowComponentUtil;
import se.obmevo.core.LResourceBundle;
import se.obmevo.core.LUtil;
import se.obmevo.fx.StageUtil;
import se.obmevo.fx.util.FXIconUtil;
import se.obmevo.fx.util.KeyboardUtil;
import se.obmevo.util.CommonUtil;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;
import se.obmevo.util.TextUtil;

/**
 * The main
 */
public class CorbitClient
extends Application {

	/**
	 * Debug scene id
	 */
	private static final String MAIN_DEBUG_DIALOG_ID = "debugWnd";

	/**
	 * Window bound change listener
	 */
	private static ChangeListener<Number> mlistenerWindowBound;

	/**
	 * List of server locations
	 */
	private static ObservableList<ServerLocation> mlstServer;
	/**
	 * Copies of the servers as they were last written to preferences, compared with the live list
	 * to decide whether a change needs a new save; created together with mlstServer in
	 * getServerLocations.
	 */
	private static List<ServerLocation> mlstServerLastSaved;

	/**
	 * Local server
	 */
	private static ServerLocation mserverLocal;

	/**
	 * Login pane
	 */
	private static LoginContainerPane mpnlLogin;

	/**
	 * Main server
	 */
	private static ObjectProperty<ServerLocation> mpropServer;

	/**
	 * Main window title
	 */
	private static StringProperty mpropMainWindowTitle;

	/**
	 * Preference manager
	 */
	private static ClientPreferenceManager mmgrPref;


	/**
	 * Logs a message
	 *
	 * @param rec The log record
	 */
	public static void debug(final LogRecord rec)
	{
		getDebugScene().debug(rec);
	}

	/**
	 * Logs a message
	 *
	 * @param strMsg The message
	 */
	public static void debug(final String strMsg)
	{
		// Wraps the plain text in a fine-level record built by DebugScene, so all three overloads
		// end in the same record-based call.
		getDebugScene().debug(DebugScene.createFineLogRecord(strMsg));
	}

	/**
	 * Logs a message
	 *
	 * @param strMsg The message
	 * @param ex The exception
	 */
	public static void debug(final String strMsg, final Throwable ex)
	{
		// Builds an error-level record that carries the throwable along with the message.
		getDebugScene().debug(DebugScene.createErrLogRecord(strMsg, ex));
	}

	/**
	 * @return Returns the window bound change listener
	 */
	private static ChangeListener<? super Number> getListenerWindowBound()
	{
		// One cached instance is needed because initLoginScene removes the listener that login
		// added; a new instance would not match and the old one would stay attached.
		if (mlistenerWindowBound == null)
		{
			mlistenerWindowBound = new ChangeListener<Number>()
			{
				@Override
				public void changed(final ObservableValue<? extends Number> observable, final Number oldValue, final Number newValue)
				{
					// Saves bounds
					saveBounds();
				}
			};
		}
		return mlistenerWindowBound;
	}

	/**
	 * @return Returns the preferences
	 */
	public static Preferences getLocalPreferences()
	{
		return CommonUtil.getPreferences(CorbitClient.class);
	}

	/**
	 * @return Returns the debug scene
	 */
	private static DebugScene getDebugScene()
	{
		return CorbitClientUtil.getDebugScene(MAIN_DEBUG_DIALOG_ID, true);
	}

	/**
	 * @return Returns the login pane
	 */
	private static LoginContainerPane getPaneLogin()
	{
		if (mpnlLogin == null)
		{
			mpnlLogin = new LoginContainerPane();
		}
		return mpnlLogin;
	}

	/**
	 * @return Returns the preference manager
	 */
	public static ClientPreferenceManager getPrefManager()
	{
		if (mmgrPref == null)
		{
			mmgrPref = new ClientPreferenceManager(CorbitClient.class);
		}
		return mmgrPref;
	}

	/**
	 * @return Returns the local server
	 */
	private static ServerLocation getSystemServerLocationLocal()
	{
		if (mserverLocal == null)
		{
			// Default entry pointing at port 1976 on localhost with empty user name and password;
			// it is flagged system-local so it is placed first when loaded again.
			mserverLocal = new ServerLocation(TextUtil.get("localServer"), "http://localhost:1976/CorbitServlet", "", "");
			mserverLocal.systemLocalPropertyImpl().set(true);
		}
		return mserverLocal;
	}

	/**
	 * @return Returns the server locations for selection
	 */
	public static ObservableList<ServerLocation> getServerLocations()
	{
		if (mlstServer == null)
		{
			// The extractor names every property whose change should fire an update event on the
			// list, so editing a server's name, URL, credentials or connection status reaches the
			// list listener in initServerLocations.
			Callback<ServerLocation, Observable[]> extractor =
				new Callback<ServerLocation, Observable[]>()
			{
					@Override
					public Observable[] call(final ServerLocation server)
					{
						return new Observable[] {
								server.connectionStatusProperty(),
								server.connectionMessageProperty(),
								server.connectionTooltipProperty(),
								server.nameProperty(),
								server.serverProperty(),
								server.userNameProperty(),
								server.passwordProperty()};
					}
			};
			mlstServer = FXCollections.observableArrayList(extractor);
			// Create
			mlstServerLastSaved = new ArrayList<>();
		}
		return mlstServer;
	}

	/**
	 * @return the server locations as XML format.
	 * @throws IOException If a parse error occured
	 * @throws TransformerException If failed to transform the XML
	 */
	private String getServerLocationXML()
	throws IOException, TransformerException
	{
		Document doc = StringUtil.getXMLDocument("<root></root>");

		Element elRoot = doc.getDocumentElement();
		Element elServer = null;
		// Holds the list's monitor while iterating; each server writes its own fields into a new
		// serverLocation element appended under the root.
		synchronized (getServerLocations())
		{
			for (ServerLocation server : getServerLocations())
			{
				elServer = doc.createElement("serverLocation");
				server.format(elServer);
				elRoot.appendChild(elServer);
			}
		}
		elRoot = null;
		elServer = null;
		return StringUtil.formatXML(doc);
	}

	/**
	 * Initializes the client
	 */
	@Override
	public void init()
	throws Exception
	{
		// Adds crypto security provider
		Security.addProvider(new BouncyCastleProvider());

		CorbitWorkflowComponentUtil.setWorkflowComponentUtil(CorbitClientUtil.getWComponentManager());

		// Sets folder manager for log util
		LogUtil.setFolderManager(getPrefManager());
		// Both logging utilities share the client preference manager as their folder manager.
		LUtil.setFolderManager(getPrefManager());
		// Loads fonts
		Font.loadFont(getClass().getResourceAsStream("/resources/font/Roboto-Regular.ttf"), 12);
		Font.loadFont(getClass().getResourceAsStream("/resources/font/Roboto-Thin.ttf"), 12);

		super.init();
	}

	/**
	 * Creates and sets login scene
	 */
	private static void initLoginScene()
	{
		// Releases binding bounds updater
		StageUtil.getPrimaryStage().xProperty().removeListener(getListenerWindowBound());
		StageUtil.getPrimaryStage().yProperty().removeListener(getListenerWindowBound());
		StageUtil.getPrimaryStage().widthProperty().removeListener(getListenerWindowBound());
		StageUtil.getPrimaryStage().heightProperty().removeListener(getListenerWindowBound());

		StageUtil.getPrimaryStage().centerOnScreen();

		mainWindowTitleProperty().set("Corbit");

		StageUtil.getPrimaryStage().setScene(
				new AppScene(
						new AppMenuRoot(
								CorbitClientUtil.createMenuBarLogin(),
								getPaneLogin(),
								false,
								false),
								false));
		// The stage is fitted to the login content and locked to that size; login makes it
		// resizable again.
		StageUtil.getPrimaryStage().sizeToScene();
		StageUtil.getPrimaryStage().setResizable(false);
		getPaneLogin().setDisable(false);
	}

	/**
	 * Loads server locations from preferences
	 */
	private void initServerLocations()
	{
		Preferences pref = getLocalPreferences();
		// Missing preferences are treated like an empty stored value, which leads to no document
		// and zero entries below.
		String strServerLocationXML = pref == null ? "" : pref.get("serverLocationXML", "");

		boolean fSystemLocalFound = false;

		Document doc = null;
		NodeList lstServerLocation = null;
		ServerLocation server = null;
		try
		{
			doc = strServerLocationXML.length() == 0 ? null : StringUtil.getXMLDocument(strServerLocationXML);
			lstServerLocation = doc == null ? null : (NodeList) StringUtil.getXPathResult(doc.getDocumentElement(), "//serverLocation", null, XPathConstants.NODESET);
			int iM = lstServerLocation == null ? 0 : lstServerLocation.getLength();
			for (int i = 0; i < iM; i++)
			{
				server = ServerLocation.parse((Element) lstServerLocation.item(i));
				if (server != null)
				{
					// A system-local entry is inserted at index 0 so the local server always leads
					// the list; other entries keep their stored order.
					if (server.systemLocalPropertyImpl().get())
					{
						fSystemLocalFound = true;
						getServerLocations().add(0, server);
					}
					else
					{
						getServerLocations().add(server);
					}
				}
			}
		}
		catch (IOException | XPathExpressionException | IllegalArgumentException e)
		{
			// A parse or XPath failure is only printed; servers added before the failure stay in
			// the list.
			e.printStackTrace();
		}

		// When nothing was loaded (no preferences, empty or unreadable XML) the local server
		// becomes the only entry and is saved explicitly, since the list listener is not attached
		// yet.
		if (getServerLocations().size() == 0)
		{
			server = getSystemServerLocationLocal();
			getServerLocations().add(0, server);
			saveServerLocations();
		}
		// The snapshot is taken before the listener is added, so loading never triggers a save and
		// the first real change is compared with the loaded state.
		updateLastSavedServerList();

		getServerLocations().addListener(new ListChangeListener<ServerLocation>()
		{

			@Override
			public void onChanged(final ListChangeListener.Change<? extends ServerLocation> c)
			{
				List<? extends ServerLocation> lstServer = c.getList();
				// Only the first sub-change is read; any add, removal or permutation forces a save
				// straight away.
				c.next();
				boolean fSave = c.wasAdded() || c.wasPermutated() || c.wasRemoved();
				if (! fSave)
				{
					// A size difference against the snapshot also forces a save.
					fSave = mlstServerLastSaved.size() != getServerLocations().size();
				}
				// Otherwise each live server found in the snapshot is compared field by field, and
				// the first difference leaves the labeled block. Example: renaming one server
				// fires an update through the extractor, sizes match, shouldSave sees different
				// names, and the list is saved.
				outer:
				if (! fSave)
				{
					for (ServerLocation server : lstServer)
					{
						if (mlstServerLastSaved.contains(server))
						{
							if (CorbitClient.this.shouldSave(mlstServerLastSaved.get(mlstServerLastSaved.indexOf(server)), server))
							{
								fSave = true;
								break outer;
							}
						}
					}
				}
				// Saving is followed by a new snapshot so the next comparison starts from what was
				// just written.
				if (fSave)
				{
					// Saves server locations as XML
					CorbitClient.this.saveServerLocations();
					// Updates last saved list
					CorbitClient.this.updateLastSavedServerList();
				}
				lstServer = null;
			}
		});

		pref = null;
		strServerLocationXML = null;
		doc = null;
		lstServerLocation = null;
		server = null;
	}

	/**
	 * Loads bounds
	 *
	 * @param node The center node
	 */
	private static void loadBounds(final Node node)
	{
		Preferences pref = getLocalPreferences();
		// Without preferences all four values are -1, and missing keys give 0; either way a
		// non-positive width or height selects the 800 by 500 default.
		double dX = pref == null ? -1 : pref.getDouble("BWindow.MainStage.x", 0);
		double dY = pref == null ? -1 : pref.getDouble("BWindow.MainStage.y", 0);
		double dW = pref == null ? -1 : pref.getDouble("BWindow.MainStage.width", 0);
		double dH = pref == null ? -1 : pref.getDouble("BWindow.MainStage.height", 0);

		Dimension dimScreen = Toolkit.getDefaultToolkit().getScreenSize();
		if (dW > 0 && dH > 0)
		{
			// An origin beyond the screen size is reset to 0; for example x 2000 on a 1920-wide
			// screen becomes 0.
			if (dX >= dimScreen.width)
			{
				dX = 0;
			}
			if (dY >= dimScreen.height)
			{
				dY = 0;
			}
			// A negative origin is kept only when at least 100 pixels of the window stay on
			// screen: x -50 with width 120 gives 70 and is reset to 0, while width 800 gives 750
			// and is kept.
			if (dX < 0 && dX + dW < 100)
			{
				dX = 0;
			}
			if (dY < 0 && dY + dH < 100)
			{
				dY = 0;
			}
			StageUtil.getPrimaryStage().setX(dX);
			StageUtil.getPrimaryStage().setY(dY);
			StageUtil.getPrimaryStage().setWidth(dW);
			StageUtil.getPrimaryStage().setHeight(dH);
		}
		else
		{
			StageUtil.getPrimaryStage().setWidth(800);
			StageUtil.getPrimaryStage().setHeight(500);
		}

		dimScreen = null;
		pref = null;
	}

	/**
	 * Loads images
	 */
	private void loadImages()
	{
		// Pairs of icon key followed by resource path; the loop reads the key at i and the path at
		// i + 1, so the array must keep an even length.
		String[] rgstrIcon = new String[]
		{
				"integration-logo-callas-pdftoolbox",
				"se/obmevo/corbit/client/resources/images/integration/pdfToolbox.png",
				"integration-logo-exiftool",
				"se/obmevo/corbit/client/resources/images/integration/ExifTool.png",
				"integration-logo-ffmpeg",
				"se/obmevo/corbit/client/resources/images/integration/ffmpeg.png",
				"integration-logo-imagemagick",
				"se/obmevo/corbit/client/resources/images/integration/ImageMagick.png",
		};

		for (int i = 0, iM = rgstrIcon.length; i < iM; i = i + 2)
		{
			FXIconUtil.addIconLazily(rgstrIcon[i], rgstrIcon[i + 1]);
		}
	}

	/**
	 * Loads locale text
	 */
	private void loadLocale()
	{
		LResourceBundle rscLocale = null;
		ResourceBundle rscDefault = new AppText();
		// Looks up a text file named after the bridge's locale through the system class loader;
		// AppText is both the fallback and the default bundle handed to LResourceBundle.
		URL url = ClassLoader.getSystemResource("resources/locale/" + ServerBridge.getCommonInstance().getLocale() + ".txt");
		if (url == null)
		{
			// A missing file is logged only for locales other than "en".
			if (! "en".equals(ServerBridge.getCommonInstance().getLocale()))
			{
				CorbitClientUtil.getLogManager().log(Level.INFO, "Could not load locale <b>" + ServerBridge.getCommonInstance().getLocale() + "</b>");
			}
		}
		else
		{
			try
			{
				rscLocale = new LResourceBundle(url, rscDefault, 1000);
				CorbitClientUtil.getLogManager().log(Level.INFO, "Loads locale resource <b>" + url.getFile() + "</b>");
			}
			catch (Exception ex)
			{
				// On a load failure rscLocale stays null, so the default AppText bundle is
				// installed below.
				CorbitClientUtil.getLogManager().log(Level.SEVERE, "Could not load locale resource <b>" + url.getFile() + "</b>", ex);
			}
		}
		url = null;
		CorbitClientUtil.getLogManager().log(Level.INFO, "Sets locale resource <b>" + (rscLocale == null ? rscDefault.getBaseBundleName() : rscLocale.getBaseBundleName()) + "</b>");
		TextUtil.setResourceBundle(rscLocale == null ? rscDefault : rscLocale);

	}

	/**
	 * Does login
	 *
	 * @param server The server location
	 * @param elServerInfo The corbit server info element
	 */
	public static final void login(final ServerLocation server, final Element elServerInfo)
	{
		// The chosen server is published before startup so code reading serverProperty during
		// startup sees it; the scene change itself is deferred to the FX thread.
		serverProperty().set(server);

		CorbitClientUtil.startup(elServerInfo);
		CorbitClientUtil.getMainPane().showContent(CorbitClientUtil.getMainPane().getNavigatorItemOverview());

		// Sets scene
		Platform.runLater(() -> {
			Node node = CorbitClientUtil.getMainPane();

			// Sets window title
			mainWindowTitleProperty().set("Corbit - " + server.getName());

			StageUtil.getPrimaryStage().setScene(new AppScene(
					new AppMenuRoot(
							CorbitClientUtil.createMenuBarMain(),
							node,
							true,
							true),
							false));
			// Bounds are restored before the listeners are attached so applying them does not
			// immediately write them back.
			loadBounds(node);

			// Restore binding bounds updater
			StageUtil.getPrimaryStage().xProperty().addListener(getListenerWindowBound());
			StageUtil.getPrimaryStage().yProperty().addListener(getListenerWindowBound());
			StageUtil.getPrimaryStage().widthProperty().addListener(getListenerWindowBound());
			StageUtil.getPrimaryStage().heightProperty().addListener(getListenerWindowBound());
			StageUtil.getPrimaryStage().setResizable(true);

			// The stage is shown only when it is not already visible, as when login runs from the
			// already-shown login scene.
			if (! StageUtil.getPrimaryStage().isShowing())
			{
				StageUtil.getPrimaryStage().show();
			}
		});
	}

	/**
	 * Does logout
	 *
	 * @param fShowLogin Tells if login should be shown instead of main screen
	 */
	public static final void logout(final boolean fShowLogin)
	{
		// The bridge logout always happens; with false, used by the close handler, shutdown and
		// the return to the login scene are skipped because the window is closing.
		ServerBridge.getCommonInstance().doLogout();
		if (fShowLogin)
		{
			CorbitClientUtil.shutdown();
			// The server is cleared after shutdown, and the scene change is queued on the FX
			// thread.
			serverProperty().set(null);
			Platform.runLater(new Runnable()
			{
				@Override
				public void run()
				{
					initLoginScene();
				}
			});
		}
	}

	/**
	 * Main entry point
	 *
	 * @param rgstrArg The arg list
	 */
	public static void main(final String[] rgstrArg)
	{
		launch(rgstrArg);
	}

	/**
	 * @return Returns the main window title
	 */
	private static StringProperty mainWindowTitleProperty()
	{
		if (mpropMainWindowTitle == null)
		{
			mpropMainWindowTitle = new SimpleStringProperty();
		}
		return mpropMainWindowTitle;
	}

	/**
	 * Saves bounds
	 */
	private static void saveBounds()
	{
		// Runs on every change of x, y, width or height, so dragging or resizing writes and
		// flushes these four keys repeatedly.
		Preferences pref = getLocalPreferences();
		pref.putDouble("BWindow.MainStage.x", StageUtil.getPrimaryStage().getX());
		pref.putDouble("BWindow.MainStage.y", StageUtil.getPrimaryStage().getY());
		pref.putDouble("BWindow.MainStage.width", StageUtil.getPrimaryStage().getWidth());
		pref.putDouble("BWindow.MainStage.height", StageUtil.getPrimaryStage().getHeight());
		saveLocalPreferences(pref);
		pref = null;
	}

	/**
	 * Saves local preferences
	 *
	 * @param strKey The preference key
	 * @param strValue The preference value
	 */
	public static void saveLocalPreferences(final String strKey, final String strValue)
	{
		Preferences pref = getLocalPreferences();
		pref.put(strKey, strValue);
		saveLocalPreferences(pref);
		pref = null;
	}

	/**
	 * Saves local preferences
	 *
	 * @param pref The preferences
	 */
	public static void saveLocalPreferences(final Preferences pref)
	{
		try
		{
			// A flush failure is logged as a warning and not passed to the caller.
			pref.flush();
		}
		catch (BackingStoreException ex)
		{
			LogUtil.log(Level.WARNING, new Object[] {"Could not save preferences", ex});
		}
	}

	/**
	 * Saves the server locations to preferences
	 */
	private void saveServerLocations()
	{
		// If building the XML fails the previously stored value stays, but the preferences are
		// still flushed.
		System.out.println("Saves server locations");
		Preferences pref = getLocalPreferences();
		try
		{
			String strXML = getServerLocationXML();
			pref.put("serverLocationXML", strXML);
		}
		catch (IOException | TransformerException e)
		{
		}
		String strXML = null;
		saveLocalPreferences(pref);
		pref = null;
	}

	/**
	 * @return Returns the server property
	 */
	public static ObjectProperty<ServerLocation> serverProperty()
	{
		if (mpropServer == null)
		{
			mpropServer = new SimpleObjectProperty<ServerLocation>();
		}
		return mpropServer;
	}

	/**
	 * Compares two server to decide if save is needed or not
	 *
	 * @param server1 The reference server
	 * @param server2 The server to test
	 * @return Returns true if should save, else false
	 */
	private boolean shouldSave(final ServerLocation server1, final ServerLocation server2)
	{
		// Only name, server URL, user name and password are compared, so connection status changes
		// fire list updates without causing a save.
		if (server1.getName().equals(server2.getName()) &&
			server1.getServer().equals(server2.getServer()) &&
			server1.getUserName().equals(server2.getUserName()) &&
			server1.getPassword().equals(server2.getPassword()))
		{
			return false;
		}
		return true;
	}

	/**
	 * Creates and shows debug dialog
	 */
	public static void showDebug()
	{
		// The stage is looked up under the same id as the debug scene it shows.
		Stage wnd = StageUtil.getStage(MAIN_DEBUG_DIALOG_ID, true, getDebugScene());
		wnd.setTitle(TextUtil.get("debug"));
		wnd.show();
		wnd.toFront();
	}

	/**
	 * The main entry point of the JFX app
	 */
	@Override
	public void start(final Stage stagePrimary)
	throws Exception
	{
		Options.load(Preferences.userRoot());
		new LicenseNotificationPane();

		StageUtil.setPrimaryStage(stagePrimary);
		// The filter sees every key event before any handler and records whether Alt is held.
		StageUtil.getPrimaryStage().addEventFilter(KeyEvent.ANY, (evt) -> KeyboardUtil.keyALTPressedProperty().set(evt.isAltDown()));
		// The title is recomputed whenever the base title or the Alt state changes; while Alt is
		// held it gets the localized clientVersion label, the version string (8.0) and the Java
		// runtime version in brackets.
		StageUtil.getPrimaryStage().titleProperty().bind(
			Bindings.createStringBinding(
				() -> CorbitClient.mainWindowTitleProperty().get() +
				(KeyboardUtil.keyALTPressedProperty().get()
					? " [" + TextUtil.get("clientVersion") + " " + CorbitClientConstants.VERSION_STRING + ", Java " + System.getProperty("java.version") + "]"
					: ""),
				CorbitClient.mainWindowTitleProperty(),
				KeyboardUtil.keyALTPressedProperty()
				));

		// Every stage requested through StageUtil is a plain new Stage.
		StageUtil.setStageFactory((factoryContext) ->
		{
			return new Stage();
		});

		// Uses the modena stylesheet
		setUserAgentStylesheet(STYLESHEET_MODENA);

		// The log manager is set before the steps below, which log through it; locale text is
		// loaded before the server list because the default local server takes its name from
		// TextUtil.
		LUtil.setLogManager(CorbitClientUtil.getLogManager());

		// Loads locale
		loadLocale();

		// Loads images
		loadImages();

		// Load server
		initServerLocations();

		// Initializes
		CorbitClientUtil.init();

		// Closing the window logs out without returning to the login scene, closes the stage and
		// ends the JVM.
		StageUtil.getPrimaryStage().setOnCloseRequest(evt -> {
			CorbitClient.logout(false);
			StageUtil.getPrimaryStage().close();
			System.exit(0);
		});

		// Sets login scene
		initLoginScene();

		// Shows UI
		stagePrimary.show();
	}

	/**
	 * Updates last saved server list
	 */
	private void updateLastSavedServerList()
	{
		// The snapshot holds new ServerLocation objects built from the current values, so later
		// edits to the live entries do not alter it.
		mlstServerLastSaved.clear();
		for (ServerLocation server : getServerLocations())
		{
			mlstServerLastSaved.add(new ServerLocation(server.getName(), server.getServer(), server.getUserName(), server.getPassword(), server.getUID(), false));
		}
	}

}
