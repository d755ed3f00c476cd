package se.obmevo.corbit.server.wc.action;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.obmevo.DestinationModel;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.SourceDetectedItem;
import se.obmevo.corbit.common.cargo.CargoMetadataModel;
import se.obmevo.corbit.common.cargo.CargoTask;
import se.obmevo.corbit.common.cargo.CargoTaskCreateJobModel;
import se.obmevo.corbit.common.portfolio.PortfolioAssetChangeActionModel;
import se.obmevo.corbit.common.portfolio.PortfolioAssetTermModel;
import se.obmevo.corbit.common.portfolio.PortfolioFieldValueChangeAction;
import se.obmevo.corbit.common.portfolio.PortfolioQueryOperator;
import se.obmevo.corbit.common.portfolio.PortfolioTask;
import se.obmevo.corbit.common.portfolio.PortfolioTaskAssetGeneralModel;
import se.obmevo.corbit.common.portfolio.PortfolioTaskGetAssetModel;
import se.obmevo.corbit.common.portfolio.PortfolioTaskGetAssetOriginalModel;
import se.obmevo.corbit.common.portfolio.PortfolioTaskUpdateAssetModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerCargoServerModel;
import se.obmevo.corbit.server.ServerHandlingModel;
import se.obmevo.corbit.server.ServerPortfolioServerModel;
import se.obmevo.corbit.server.service.CorbitService;
import se.obmevo.corbit.server.util.WComponentLogUtil;
import se.obmevo.corbit.server.wc.source.ServerSourcePortfolioCatalog;
import standin.CargoStandIn;
import standin.PortfolioStandIn;

/**
 * The Portfolio catalog source and the Portfolio and Cargo actions of a server started in this process (in a temporary working
 * folder), each against its stand-in server, with their servers saved through the server's managers
 * and logging as a workflow's components do.
 */
class ServerIntegrationActionsTest {
	static File				mfolder;
	static PortfolioStandIn	mportfolio;
	static CargoStandIn		mcargo;
	static String			mstrPortfolioVCID;
	static String			mstrCargoVCID;

	@BeforeAll
	static void start() throws Exception {
		mfolder = Files.createTempDirectory("corbit-server").toFile();
		new File(mfolder, "config").mkdirs();
		new File(mfolder, "catalogs/News").mkdirs();
		Files.writeString(new File(mfolder, "catalogs/News/a.txt").toPath(), "first");
		Files.writeString(new File(mfolder, "catalogs/News/b.txt").toPath(), "second");
		Files.writeString(new File(mfolder, "config/CorbitServerConfig.prop").toPath(), "www.port=" + freePort() + "\nbroadcast.port.tcp=" + freePort()
				+ "\ninitial-admin.login=admin\ninitial-admin.password=admin\n");
		System.setProperty("user.dir", mfolder.getPath());
		CorbitService.main(new String[0]);

		mportfolio = new PortfolioStandIn(new File(mfolder, "catalogs"), "editor", "secret", null);
		ServerPortfolioServerModel modPortfolio = new ServerPortfolioServerModel();

		modPortfolio.setName("Portfolio");
		modPortfolio.setHost("http://127.0.0.1");
		modPortfolio.setPortfolioServerPort(mportfolio.start(0));
		modPortfolio.setPortfolioUser("editor");
		modPortfolio.setPortfolioPassword("secret");
		mcargo = new CargoStandIn("operator", "secret");
		ServerCargoServerModel modCargo = new ServerCargoServerModel();

		modCargo.setName("Cargo");
		modCargo.setHost("http://127.0.0.1");
		modCargo.setCargoPath("cargo");
		modCargo.setCargoServerPort(mcargo.start(0));
		modCargo.setCargoUser("operator");
		modCargo.setCargoPassword("secret");
		long lEnd = System.currentTimeMillis() + 120000;

		mstrPortfolioVCID = CorbitServer.getPortfolioServerManager().compareAndSave(modPortfolio).getVCID();
		mstrCargoVCID = CorbitServer.getCargoServerManager().compareAndSave(modCargo).getVCID();
		// The managers take the saves in on their own threads.
		while ((CorbitServer.getPortfolioServerManager().getDataWithVCID(mstrPortfolioVCID) == null
				|| CorbitServer.getCargoServerManager().getDataWithVCID(mstrCargoVCID) == null) && System.currentTimeMillis() < lEnd)
			Thread.sleep(200);
	}

	@AfterAll
	static void stop() throws Exception {
		mportfolio.stop();
		mcargo.stop();
		CorbitService.stopCorbitService();
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static ServerActionPortfolio portfolioAction(PortfolioTask taskType, PortfolioTaskAssetGeneralModel task, String strFileName) throws Exception {
		ServerActionPortfolio action = new ServerActionPortfolio();
		PortfolioAssetTermModel term = new PortfolioAssetTermModel();

		term.setOperator(PortfolioQueryOperator.EQUALS);
		term.setFieldName("Filename");
		term.setTermValue(strFileName);
		task.setCatalogID("News");
		task.setList("assetTermList", List.of(term));
		action.setName("pf");
		action.setTask(taskType);
		action.setPortfolioServerVCID(mstrPortfolioVCID);
		action.setPortfolioTaskSetup(task.toXML());
		action.setLogUtil(new WComponentLogUtil(null, action));
		return action;
	}

	@Test
	void portfolioActionListsUpdatesAndDownloadsAssets() throws Exception {
		ServerHandlingModel handler = new ServerHandlingModel();
		FTFile item = new FTFile(new File(mfolder, "catalogs/News/a.txt"));
		PortfolioTaskUpdateAssetModel taskUpdate = new PortfolioTaskUpdateAssetModel();
		PortfolioAssetChangeActionModel change = new PortfolioAssetChangeActionModel();

		portfolioAction(PortfolioTask.GET_ASSETS, new PortfolioTaskGetAssetModel(), "b.txt").executeAction(handler, new ItemQueue(item, "pf", "1", ""));
		assertTrue(handler.getStrongBucketValue("pf.portfolio.assetXML").toString().contains("<filename>b.txt</filename>"));

		change.setAction(PortfolioFieldValueChangeAction.REPLACE_ALL_VALUES);
		change.setFieldName("Description");
		change.setNewValue("Spring issue");
		taskUpdate.setList("assetChangeList", List.of(change));
		portfolioAction(PortfolioTask.UPDATE_ASSETS, taskUpdate, "a.txt").executeAction(handler, new ItemQueue(item, "pf", "2", ""));
		assertEquals(List.of("Spring issue"), mportfolio.values("News", "1", "Description"));

		ServerActionPortfolio actionOriginal = portfolioAction(PortfolioTask.GET_ASSET_ORIGINAL, new PortfolioTaskGetAssetOriginalModel(), "b.txt");
		DestinationModel dest = new DestinationModel();
		Map<String, String> map = new HashMap<>();

		dest.setRootFolder(new File(mfolder, "out").getPath());
		DestinationModel.exportDestination(dest, map, null);
		actionOriginal.setModelProperties(map, false, false);
		actionOriginal.executeAction(handler, new ItemQueue(item, "pf", "3", ""));
		assertEquals("second", Files.readString(new File(mfolder, "out/b.txt").toPath()));
	}

	@Test
	void portfolioSourceDetectsTheAssetsOfTheCatalog() throws Exception {
		ServerSourcePortfolioCatalog source = new ServerSourcePortfolioCatalog();
		PortfolioTaskGetAssetModel task = new PortfolioTaskGetAssetModel();

		task.setCatalogID("News");
		source.setPortfolioServerVCID(mstrPortfolioVCID);
		source.setPortfolioTaskSetup(task.toXML());
		source.doScan(null);

		assertEquals(List.of("a.txt", "b.txt"),
				CorbitServer.getSourceUtil().getSourceDetectedItems(source.getVIID()).stream().map(SourceDetectedItem::getName).sorted().toList());
	}

	@Test
	void cargoActionCreatesAJobWithTheItem() throws Exception {
		ServerActionCargo action = new ServerActionCargo();
		CargoTaskCreateJobModel task = new CargoTaskCreateJobModel();
		CargoMetadataModel meta = new CargoMetadataModel();
		ServerHandlingModel handler = new ServerHandlingModel();

		meta.setMetadataID(31);
		meta.setValue("ACME");
		task.setProfileID(22);
		task.setList("jobMetadataList", List.of(meta));
		action.setName("cargo");
		action.setTask(CargoTask.CREATE_JOB);
		action.setCargoServerVCID(mstrCargoVCID);
		action.setCargoTaskSetup(task.toXML());
		action.setLogUtil(new WComponentLogUtil(handler, action));
		action.executeAction(handler, new ItemQueue(new FTFile(new File(mfolder, "catalogs/News/a.txt")), "cargo", "1", ""));

		CargoStandIn.CargoJob job = mcargo.jobs().values().iterator().next();

		assertEquals(22, job.iProfileID);
		assertEquals("ACME", job.mapMeta.get("Customer"));
		assertArrayEquals("first".getBytes(), mcargo.files().get(0).data);
	}
}
