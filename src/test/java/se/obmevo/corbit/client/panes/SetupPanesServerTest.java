package se.obmevo.corbit.client.panes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.Pane;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.obmevo.corbit.client.AWorkflowComponentListPane;
import se.obmevo.corbit.client.AWorkflowComponentSetupPane;
import se.obmevo.corbit.client.BucketRow;
import se.obmevo.corbit.client.ClientTestServer;
import se.obmevo.corbit.client.FilterRestrictionSetup;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.ServerBridge;
import se.obmevo.corbit.client.cargo.CargoActionComboBox;
import se.obmevo.corbit.client.cargo.CargoServerSetupPane;
import se.obmevo.corbit.client.cargo.ClientCargoServerModel;
import se.obmevo.corbit.client.googleAdManager.ClientGAMServerModel;
import se.obmevo.corbit.client.googleAdManager.GAMServerSetupPane;
import se.obmevo.corbit.client.integration.ImageMagickSetupPane;
import se.obmevo.corbit.client.iptc.CustomIPTCSetupPane;
import se.obmevo.corbit.client.portfolio.ClientPortfolioServerModel;
import se.obmevo.corbit.client.portfolio.PortfolioServerSetupPane;
import se.obmevo.corbit.client.smtp.SMTPSetupPane;
import se.obmevo.corbit.client.systembucket.SystemBucketListPane;
import se.obmevo.corbit.client.user.UserSetupPane;
import se.obmevo.corbit.client.workflowcomponent.action.ClientActionCargoModel;
import se.obmevo.corbit.client.xmp.CustomXMPSetupPane;
import se.obmevo.corbit.common.AWComponentModel;
import se.obmevo.corbit.common.AWorkflowFilterModel;
import se.obmevo.corbit.common.BucketModel;
import se.obmevo.corbit.common.CorbitUserModel;
import se.obmevo.corbit.common.CorbitUserRole;
import se.obmevo.corbit.common.IPTCModel;
import se.obmevo.corbit.common.SMTPModel;
import se.obmevo.corbit.common.ScheduleModel;
import se.obmevo.corbit.common.ScheduleTask;
import se.obmevo.corbit.common.cargo.CargoServerModel;
import se.obmevo.corbit.common.googleAdManager.GAMServerModel;
import se.obmevo.corbit.common.portfolio.PortfolioServerModel;
import se.obmevo.corbit.common.wcomponent.source.SourceFolderModel;
import se.obmevo.corbit.common.xmp.XMPModel;
import se.obmevo.xmp.XMPDataType;
import se.obmevo.external.IExternalTool;
import se.obmevo.fx.ASetupPane;
import se.obmevo.fx.StageUtil;
import se.obmevo.util.StringUtil;
import se.obmevo.util.TextUtil;

/**
 * The setup panes of the client against a server started beside it: each registered workflow
 * component's pane and each resource list's pane saves through the client's server bridge, and the
 * server's next system setup holds what was saved.
 */
public class SetupPanesServerTest
{
	private static final List<Throwable> mlstFXErrors = new CopyOnWriteArrayList<>();

	@BeforeAll
	public static void startServer() throws Exception
	{
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		ClientTestServer.startAndLogin();
		// what a pane throws in a listener ends up here, not in the test
		fx(() -> {
			Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> mlstFXErrors.add(e));
			return null;
		});
	}

	static <T> T fx(Callable<T> call) throws Exception
	{
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		return task.get(120, TimeUnit.SECONDS);
	}

	@AfterEach
	public void noErrorOnFXThread()
	{
		List<Throwable> lst = new ArrayList<>(mlstFXErrors);
		mlstFXErrors.clear();
		assertTrue(lst.isEmpty(), lst.toString());
	}

	/** Waits until the server's system setup holds every text (the server stores saves in turn). */
	static void assertInSystemSetup(String... rgstr) throws Exception
	{
		String strSetup = "";
		for (long lEnd = System.currentTimeMillis() + 30000; System.currentTimeMillis() < lEnd; Thread.sleep(500))
		{
			strSetup = StringUtil.formatXML(ServerBridge.getCommonInstance().doGetSystemSetup().getResponseBodyElement());
			if (Arrays.stream(rgstr).allMatch(strSetup::contains))
				return;
		}
		for (String str : rgstr)
			assertTrue(strSetup.contains(str), str);
	}

	/** Shows a setup pane with a model, then saves what it shows. */
	static <T> void editAndSave(ASetupPane<T> pnl, T mod)
	{
		new Scene(pnl);
		pnl.setDataModel(mod);
		pnl.save();
	}

	/** Gives every input of the pane a value other than its default. */
	static void fillInputs(Node node)
	{
		if (node instanceof TextInputControl)
			((TextInputControl) node).setText("7");
		else if (node instanceof CheckBox)
			((CheckBox) node).setSelected(!((CheckBox) node).isSelected());
		else if (node instanceof ComboBox && !((ComboBox<?>) node).getItems().isEmpty()
				&& !(((ComboBox<?>) node).getItems().get(0) instanceof FilterRestrictionSetup))
			((ComboBox<?>) node).getSelectionModel().selectLast();
		if (node instanceof TitledPane && ((TitledPane) node).getContent() != null)
			fillInputs(((TitledPane) node).getContent());
		if (node instanceof Parent)
			for (Node child : ((Parent) node).getChildrenUnmodifiable())
				fillInputs(child);
	}

	/**
	 * Opens the component in a fresh pane of the registry and saves it, with every input filled
	 * when fFill (a filter's first restriction then of the type at iRestriction); returns what the
	 * server answers, or null when the filter has no such restriction type.
	 */
	static AWComponentModel saveInPane(AWComponentModel mod, boolean fFill, int iRestriction) throws Exception
	{
		return fx(() -> {
			AWorkflowComponentSetupPane<?> pnl = CorbitClientUtil.getWComponentManager().getSetupPanes().stream()
					.filter(p -> p.getSupportedClassIDs().contains(mod.getClassID())).findFirst().get().getClass().getConstructor().newInstance();
			new Scene(pnl);
			pnl.applyCss();
			pnl.setDataModel(mod);
			ComboBox<?> cmbRestriction = (ComboBox<?>) pnl.lookupAll(".combo-box").stream()
					.filter(n -> !((ComboBox<?>) n).getItems().isEmpty() && ((ComboBox<?>) n).getItems().get(0) instanceof FilterRestrictionSetup).findFirst().orElse(null);
			if (cmbRestriction != null && fFill)
			{
				if (iRestriction >= cmbRestriction.getItems().size())
					return null;
				cmbRestriction.getSelectionModel().select(iRestriction);
				pnl.applyCss();
			}
			if (fFill)
				fillInputs(pnl);
			pnl.save();
			return (AWComponentModel) CorbitClientUtil.getWComponentManager().getDataModels().stream()
					.filter(m -> mod.getVCID().equals(m.getVCID())).findFirst().orElse(null);
		});
	}

	/**
	 * The shared source, filter and action lists offer every component class the server
	 * offers; each has a setup pane in the client's registry; what is set in the pane reaches the
	 * server and the list, and the saved component shown in the pane again is saved back unchanged
	 * (each setting is read under the name it is written).
	 */
	@Test
	public void everyListedComponentPaneSavesItsModel() throws Exception
	{
		List<AWorkflowComponentListPane<?>> lstLists = fx(() -> List.of(CorbitClientUtil.getSourceList(), CorbitClientUtil.getFilterList(), CorbitClientUtil.getActionList()));
		int iTypes = 0;
		for (AWorkflowComponentListPane<?> pnlList : lstLists)
		{
			List<String> lstVCIDs = new ArrayList<>();
			for (Map.Entry<String, String> type : new ArrayList<>(pnlList.typesProperty().get()))
			{
				// a filter once with each of its restriction types
				for (int iRestriction = 0; ; iRestriction++)
				{
					AWComponentModel mod = pnlList.createDefaultModel(type.getKey());
					assertNotNull(CorbitClientUtil.getWComponentManager().getSetupPaneForModel(mod), type.getKey());
					AWComponentModel saved = saveInPane(mod, true, iRestriction);
					if (saved == null && iRestriction > 0)
						break;
					String strCase = type.getKey() + " " + iRestriction;
					assertNotNull(saved, strCase);
					assertEquals("7", saved.getName(), strCase);
					AWComponentModel savedAgain = saveInPane(saved, false, 0);
					assertEquals(settings(saved), settings(savedAgain), strCase);
					lstVCIDs.add(mod.getVCID());
					if (!(mod instanceof AWorkflowFilterModel))
						break;
				}
				iTypes++;
			}
			assertInSystemSetup(lstVCIDs.toArray(new String[0]));
			assertTrue(fx(() -> pnlList.getItems().stream().map(AWComponentModel::getVCID).toList()).containsAll(lstVCIDs));
		}
		assertEquals(CorbitClientUtil.getWComponentManager().getClasses().size(), iTypes);
	}

	/** The settings, less the IDs and stamps that each save or copy renews. */
	private static Map<String, String> settings(AWComponentModel mod)
	{
		Map<String, String> map = new TreeMap<>();
		mod.getModelProperties().forEach((strKey, strValue) -> map.put(strKey,
				strValue.replaceAll("property name=\"v[ci]id\".*", "").replaceAll("<property name=\"[^\"]*\"/>", "")));
		for (String strKey : new String[] { "databaseID", "version", "modificationTime", "viid", "vcid" })
			map.remove(strKey);
		return map;
	}

	/**
	 * Users, system buckets, custom IPTC and XMP, Cargo, Google Ad Manager and
	 * Portfolio servers and an integration's executable set up in their panes are in the server's
	 * next system setup.
	 */
	@Test
	public void resourcePanesSaveOnServer() throws Exception
	{
		CorbitUserModel user = new CorbitUserModel();
		user.setName("Pane user");
		user.setLogin("paneuser");
		user.setPassword("pw");
		user.setRole(CorbitUserRole.READ);

		IPTCModel iptc = new IPTCModel();
		iptc.setName("Pane IPTC");
		iptc.setField(210);
		iptc.setMaxSize(64);
		iptc.setRepeatCount(1);

		XMPModel xmp = new XMPModel();
		xmp.setName("Pane XMP");
		xmp.setNamespaceURI("http://test.example/ns/");
		xmp.setPrefix("tst");
		xmp.setNamespaceHuman("Test");
		xmp.setPropertyName("paneProp");
		xmp.setPropertyHumanName("Pane property");
		xmp.setValueType(XMPDataType.values()[0]);

		// as their list panes create them
		CargoServerModel cargo = new ClientCargoServerModel();
		cargo.setName("Pane Cargo");
		cargo.setHost("http://127.0.0.1");
		cargo.setCargoServerPort(8091);
		cargo.setCargoUser("user");
		cargo.setCargoPassword("password");

		GAMServerModel gam = new ClientGAMServerModel();
		gam.setName("Pane GAM");
		gam.setGAMConfig("api.admanager.endpoint=http://127.0.0.1:8092/");
		gam.setGAMNetworkCode("4711");

		PortfolioServerModel portfolio = new ClientPortfolioServerModel();
		portfolio.setName("Pane Portfolio");
		portfolio.setHost("http://127.0.0.1");
		portfolio.setPortfolioServerPort(8090);
		portfolio.setPortfolioUser("user");
		portfolio.setPortfolioPassword("password");

		fx(() -> {
			editAndSave(new UserSetupPane(), user);
			editAndSave(new CustomIPTCSetupPane(), iptc);
			editAndSave(new CustomXMPSetupPane(), xmp);
			editAndSave(new CargoServerSetupPane(), cargo);
			editAndSave(new GAMServerSetupPane(), gam);
			editAndSave(new PortfolioServerSetupPane(), portfolio);
			SystemBucketListPane pnlBuckets = new SystemBucketListPane();
			new Scene(pnlBuckets);
			BucketRow row = pnlBuckets.insertRow(0, true);
			row.getInputKey().setText("paneBucket");
			row.getInputValue().setText("pane value");
			return null;
		});
		// An integration's executable set in its pane is saved on the server
		IExternalTool tool = CorbitClientUtil.getExternalToolManager().getAllExternalTools().stream()
				.filter(t -> "imagemagick".equals(t.getExternalToolID())).findFirst().get();
		fx(() -> {
			var pnlTool = new ImageMagickSetupPane()
			{
				void setExecutable(String str)
				{
					getTextFieldSetupExecutable().setText(str);
				}
			};
			pnlTool.setTool(tool);
			pnlTool.setExecutable("/opt/pane/magick");
			return null;
		});

		assertTrue(CorbitClientUtil.getUserManager().getDataModels().stream().anyMatch(m -> "paneuser".equals(m.getLogin())));
		assertTrue(CorbitClientUtil.getCustomIPTCManager().getDataModels().stream().anyMatch(m -> m.getField() == 210 && m.getMaxSize() == 64));
		assertTrue(CorbitClientUtil.getCustomXMPManager().getDataModels().stream().anyMatch(m -> "paneProp".equals(m.getPropertyName())));
		assertTrue(CorbitClientUtil.getCargoServerManager().getDataModels().stream().anyMatch(m -> m.getCargoServerPort() == 8091 && "user".equals(m.getCargoUser())));
		assertTrue(CorbitClientUtil.getGAMServerManager().getDataModels().stream().anyMatch(m -> "4711".equals(m.getGAMNetworkCode())));
		assertTrue(CorbitClientUtil.getPortfolioServerManager().getDataModels().stream().anyMatch(m -> m.getPortfolioServerPort() == 8090));
		assertInSystemSetup("paneuser", "Pane IPTC", "paneProp", "Pane Cargo", "Pane GAM", "Pane Portfolio", "paneBucket", "pane value", "/opt/pane/magick");
	}

	/** The SMTP pane's test mail reaches a mail host on loopback; a closed port shows the failure text. */
	@Test
	public void smtpPaneSendsTestMail() throws Exception
	{
		GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		mail.start();
		SMTPModel smtp = new SMTPModel();
		smtp.setHost("127.0.0.1");
		smtp.setPort(mail.getSmtp().getPort());
		smtp.setSenderEmail("corbit@example.test");
		SMTPSetupPane pnl = fx(() -> {
			// as in the client, whose main window the server's error notes are given to
			if (StageUtil.getPrimaryStage().getScene() == null)
				StageUtil.getPrimaryStage().setScene(new Scene(new Pane()));
			SMTPSetupPane p = new SMTPSetupPane();
			new Scene(p);
			p.setDataModel(smtp);
			List<TextInputControl> lst = p.lookupAll(".text-field").stream().map(n -> (TextInputControl) n).toList();
			lst.get(lst.size() - 1).setText("user@example.test");
			return p;
		});
		Runnable send = () -> pnl.lookupAll(".button").stream().map(n -> (Button) n)
				.filter(b -> TextUtil.get("sendTestEmail").equals(b.getText())).findFirst().get().fire();
		fx(Executors.callable(send));
		assertTrue(mail.waitForIncomingEmail(30000, 1));
		assertEquals("user@example.test", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
		waitForLabel(pnl, "sendTestEmailSuccess");

		mail.stop();
		fx(Executors.callable(send));
		waitForLabel(pnl, "sendTestEmailFailed");
	}

	private static void waitForLabel(Parent pnl, String strTextKey) throws Exception
	{
		for (long lEnd = System.currentTimeMillis() + 30000; System.currentTimeMillis() < lEnd; Thread.sleep(200))
			if (fx(() -> pnl.lookupAll(".label").stream().anyMatch(n -> TextUtil.get(strTextKey).equals(((Label) n).getText()))))
				return;
		assertTrue(false, strTextKey);
	}

	/** A system bucket with a blank key stays in the list (and on the server) when another bucket arrives. */
	@Test
	public void blankKeyBucketStaysWhenAnotherArrives() throws Exception
	{
		BucketModel blank = new BucketModel("", "blank value");
		BucketModel other = new BucketModel("otherKey", "other value");
		// as the server sends them: with their VCIDs
		blank.getVCID();
		other.getVCID();
		assertTrue(fx(() -> {
			CorbitClientUtil.getSystemBucketManager().getDataModels().add(0, blank);
			SystemBucketListPane pnl = new SystemBucketListPane();
			new Scene(pnl);
			CorbitClientUtil.getSystemBucketManager().change(other);
			return pnl.getItems().stream().anyMatch(r -> r.getBucketModel().getVCID().equals(blank.getVCID()));
		}));
	}

	/** A folder source with an interval scan, saved in its pane, keeps its interval on the server. */
	@Test
	public void folderSourceKeepsItsIntervalScan() throws Exception
	{
		SourceFolderModel mod = new SourceFolderModel();
		mod.setName("Interval scan");
		mod.setHotfolder(Files.createTempDirectory("in").toString());
		mod.setSchedule(new ScheduleModel(ScheduleTask.SECONDLY).setInterval(3));
		SourceFolderModel saved = (SourceFolderModel) saveInPane(mod, false, 0);
		assertEquals(ScheduleTask.SECONDLY, saved.getSchedule().getScheduleTask());
		assertEquals(3, saved.getSchedule().getInterval());
	}

	/**
	 * A Cargo action combo box lists an action added after it; one no longer used, as when its
	 * pane is closed, is not kept by the component manager.
	 */
	@Test
	public void cargoActionComboIsKeptOnlyWhileUsed() throws Exception
	{
		ClientActionCargoModel action = new ClientActionCargoModel();
		action.setVCID("combo-action");
		CargoActionComboBox cmb = fx(CargoActionComboBox::new);
		fx(() -> {
			CorbitClientUtil.getWComponentManager().change(action);
			return null;
		});
		assertTrue(fx(() -> cmb.getItems().contains(action)));
		fx(() -> {
			CorbitClientUtil.getWComponentManager().remove(action);
			return null;
		});

		WeakReference<CargoActionComboBox> ref = fx(() -> new WeakReference<>(new CargoActionComboBox()));
		for (int i = 0; i < 50 && ref.get() != null; i++)
		{
			System.gc();
			Thread.sleep(100);
		}
		assertNull(ref.get());
	}
}
