/*
 * Starts the whole server inside this JVM through `CorbitService.main`, with `user.dir` pointing
 * at a temporary folder that holds its config (free ports, initial admin) and two catalog folders.
 * `PortfolioStandIn` serves those catalogs and `CargoStandIn` records jobs and files. Both servers
 * are saved through the server's managers, and their VCIDs are kept in static fields that every
 * action refers to. The helpers build actions from task models and run them on an `ItemQueue`. All
 * tests share one server and the same recorded Cargo state, so each Cargo test uses its own file
 * names and takes its job as the one with the highest ID.
 */
package se.obmevo.corbit.server.wc.action;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.obmevo.DestinationModel;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.SourceDetectedItem;
import se.obmevo.corbit.common.cargo.CargoMetadataModel;
import se.obmevo.corbit.common.cargo.CargoTask;
import se.obmevo.corbit.common.cargo.CargoTaskAddFileToJobModel;
import se.obmevo.corbit.common.cargo.CargoTaskAttachFileToFileModel;
import se.obmevo.corbit.common.cargo.CargoTaskCreateJobModel;
import se.obmevo.corbit.common.cargo.CargoTaskForceUpdateModel;
import se.obmevo.corbit.common.cargo.CargoTaskGeneralModel;
import se.obmevo.corbit.common.cargo.CargoTaskUpdateFileModel;
import se.obmevo.corbit.common.portfolio.PortfolioAssetChangeActionModel;
import se.obmevo.corbit.common.portfolio.PortfolioAssetDerivativeFileFormat;
import se.obmevo.corbit.common.portfolio.PortfolioAssetTermModel;
import se.obmevo.corbit.common.portfolio.PortfolioFieldValueChangeAction;
import se.obmevo.corbit.common.portfolio.PortfolioQueryOperator;
import se.obmevo.corbit.common.portfolio.PortfolioTask;
import se.obmevo.corbit.common.portfolio.PortfolioTaskAssetGeneralModel;
import se.obmevo.corbit.common.portfolio.PortfolioTaskGetAssetDerivativeModel;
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
	/**
	 * Set once in `start` and read by every test and helper.
	 */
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
		new File(mfolder, "catalogs/Images").mkdirs();
		// An 8×6 image: a derivative 4 wide keeps the aspect ratio at a height of 3 (6 × 4 / 8).
		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", new File(mfolder, "catalogs/Images/c.png"));
		// The free ports are released again before the server binds them; the initial admin is
		// created from these two keys.
		Files.writeString(new File(mfolder, "config/CorbitServerConfig.prop").toPath(), "www.port=" + freePort() + "\nbroadcast.port.tcp=" + freePort()
				+ "\ninitial-admin.login=admin\ninitial-admin.password=admin\n");
		// Set before `main`, so the server started next works in this folder and reads its config.
		System.setProperty("user.dir", mfolder.getPath());
		CorbitService.main(new String[0]);

		mportfolio = new PortfolioStandIn(new File(mfolder, "catalogs"), "editor", "secret", null);
		ServerPortfolioServerModel modPortfolio = new ServerPortfolioServerModel();

		modPortfolio.setName("Portfolio");
		// The host carries the scheme; the port is set separately from the running Portfolio
		// server.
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
		// Deadline 120 s from now. If it passes, the loop just ends, and a later action fails when
		// it cannot find its server.
		long lEnd = System.currentTimeMillis() + 120000;

		// `compareAndSave` returns the stored model, whose VCID identifies the server in each
		// action setup.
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

	/**
	 * Uses the `News` catalog.
	 */
	private static ServerActionPortfolio portfolioAction(PortfolioTask taskType, PortfolioTaskAssetGeneralModel task, String strFileName) throws Exception {
		return portfolioAction("News", taskType, task, strFileName);
	}

	/**
	 * Builds an action whose task finds assets by the `Filename` field equal to the name. The task
	 * goes in as XML, and the log util has no handler.
	 */
	private static ServerActionPortfolio portfolioAction(String strCatalog, PortfolioTask taskType, PortfolioTaskAssetGeneralModel task, String strFileName)
			throws Exception {
		ServerActionPortfolio action = new ServerActionPortfolio();
		PortfolioAssetTermModel term = new PortfolioAssetTermModel();

		term.setOperator(PortfolioQueryOperator.EQUALS);
		term.setFieldName("Filename");
		term.setTermValue(strFileName);
		task.setCatalogID(strCatalog);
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

		// The asset XML goes into a bucket whose key starts with the action name `pf`.
		portfolioAction(PortfolioTask.GET_ASSETS, new PortfolioTaskGetAssetModel(), "b.txt").executeAction(handler, new ItemQueue(item, "pf", "1", ""));
		assertTrue(handler.getStrongBucketValue("pf.portfolio.assetXML").toString().contains("<filename>b.txt</filename>"));

		change.setAction(PortfolioFieldValueChangeAction.REPLACE_ALL_VALUES);
		change.setFieldName("Description");
		change.setNewValue("Spring issue");
		taskUpdate.setList("assetChangeList", List.of(change));
		// Replaces every `Description` value of `a.txt`; the check shows that asset `1` in `News`
		// is the one changed.
		portfolioAction(PortfolioTask.UPDATE_ASSETS, taskUpdate, "a.txt").executeAction(handler, new ItemQueue(item, "pf", "2", ""));
		assertEquals(List.of("Spring issue"), mportfolio.values("News", "1", "Description"));

		// The original of `b.txt` is written under its own name into `out` in the working folder.
		download(portfolioAction(PortfolioTask.GET_ASSET_ORIGINAL, new PortfolioTaskGetAssetOriginalModel(), "b.txt"), "out");
		assertEquals("second", Files.readString(new File(mfolder, "out/b.txt").toPath()));
	}

	/**
	 * Runs the action with its destination in the folder of the working folder.
	 */
	private static void download(ServerActionPortfolio action, String strFolder) throws Exception {
		// The destination reaches the action as the property map that `exportDestination` fills.
		// Item `a.txt` only gives the action an item to run on.
		DestinationModel dest = new DestinationModel();
		Map<String, String> map = new HashMap<>();

		dest.setRootFolder(new File(mfolder, strFolder).getPath());
		DestinationModel.exportDestination(dest, map, null);
		action.setModelProperties(map, false, false);
		action.executeAction(new ServerHandlingModel(), new ItemQueue(new FTFile(new File(mfolder, "catalogs/News/a.txt")), "pf", "3", ""));
	}

	@Test
	void portfolioActionDownloadsADerivative() throws Exception {
		PortfolioTaskGetAssetDerivativeModel task = new PortfolioTaskGetAssetDerivativeModel();

		task.setFileFormat(PortfolioAssetDerivativeFileFormat.PNG);
		task.setResizeWidth("4");
		download(portfolioAction("Images", PortfolioTask.GET_ASSET_DERIVATIVE, task, "c.png"), "derivatives");
		assertEquals(3, ImageIO.read(new File(mfolder, "derivatives/c.png")).getHeight());
	}

	@Test
	void forEachAssetHandsOnTheListedAssets() throws Exception {
		ServerHandlingModel handler = new ServerHandlingModel();
		ServerActionForEachAsset action = new ServerActionForEachAsset();
		ItemQueue iq = new ItemQueue(new FTFile(new File(mfolder, "catalogs/News/a.txt")), "pf", "4", "");

		// The first action fills the handler's buckets with the found asset, and `ForEachAsset`
		// reads them through the same handler and queue.
		portfolioAction(PortfolioTask.GET_ASSETS, new PortfolioTaskGetAssetModel(), "a.txt").executeAction(handler, iq);
		action.setName("each");
		action.setLogUtil(new WComponentLogUtil(handler, action));
		assertTrue(action.executeAction(handler, iq));
		// The asset is handed on as XML in the `Portfolio.Asset` bucket.
		assertTrue(handler.getStrongBucketValue("Portfolio.Asset").toString().contains("Filename\">a.txt<"));
	}

	@Test
	void portfolioSourceDetectsTheAssetsOfTheCatalog() throws Exception {
		ServerSourcePortfolioCatalog source = new ServerSourcePortfolioCatalog();
		PortfolioTaskGetAssetModel task = new PortfolioTaskGetAssetModel();

		task.setCatalogID("News");
		source.setPortfolioServerVCID(mstrPortfolioVCID);
		source.setPortfolioTaskSetup(task.toXML());
		// Runs one scan directly instead of on a schedule; what it detects is looked up by the
		// source's VIID.
		source.doScan(null);

		// Sorted so the check does not depend on the order the catalog lists its assets in.
		assertEquals(List.of("a.txt", "b.txt"),
				CorbitServer.getSourceUtil().getSourceDetectedItems(source.getVIID()).stream().map(SourceDetectedItem::getName).sorted().toList());
	}

	/**
	 * Runs the Cargo action with the task on a file of the working folder that holds the text.
	 */
	private static void cargo(CargoTask taskType, CargoTaskGeneralModel task, String strFileName, String strText) throws Exception {
		// Writes the file under `items` and runs the action with a fresh handler. Results are
		// checked on `mcargo`, not in buckets.
		ServerActionCargo action = new ServerActionCargo();
		ServerHandlingModel handler = new ServerHandlingModel();
		File file = new File(mfolder, "items/" + strFileName);

		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), strText);
		action.setName("cargo");
		action.setTask(taskType);
		action.setCargoServerVCID(mstrCargoVCID);
		action.setCargoTaskSetup(task.toXML());
		action.setLogUtil(new WComponentLogUtil(handler, action));
		action.executeAction(handler, new ItemQueue(new FTFile(file), "cargo", "1", ""));
	}

	/**
	 * Creates a job with the file through the action and returns the job.
	 */
	private static CargoStandIn.CargoJob job(String strFileName, String strText) throws Exception {
		CargoTaskCreateJobModel task = new CargoTaskCreateJobModel();
		CargoMetadataModel meta = new CargoMetadataModel();

		meta.setMetadataID(31);
		meta.setValue("ACME");
		task.setProfileID(22);
		task.setList("jobMetadataList", List.of(meta));
		cargo(CargoTask.CREATE_JOB, task, strFileName, strText);
		// Jobs from earlier tests stay in `mcargo`, so the newest one, with the highest ID, is the
		// job just created.
		return mcargo.jobs().values().stream().max((a, b) -> a.iID - b.iID).get();
	}

	private static CargoStandIn.CargoFile cargoFile(String strName) {
		// Takes the first file with the name; each test uses names no other test uses.
		return mcargo.files().stream().filter(file -> file.strName.equals(strName)).findFirst().get();
	}

	@Test
	void cargoActionCreatesAJobWithTheItem() throws Exception {
		CargoStandIn.CargoJob job = job("job.txt", "first");

		assertEquals(22, job.iProfileID);
		// Metadata set with ID 31 reads back under the name `Customer`.
		assertEquals("ACME", job.mapMeta.get("Customer"));
		assertArrayEquals("first".getBytes(), cargoFile("job.txt").data);
	}

	@Test
	void cargoActionAddsTheItemToAJob() throws Exception {
		CargoTaskAddFileToJobModel task = new CargoTaskAddFileToJobModel();
		CargoStandIn.CargoJob job = job("add-job.txt", "job");

		task.setJobID(String.valueOf(job.iID));
		task.setFileStatusID(12);
		task.setFileLocation("press");
		cargo(CargoTask.ADD_FILE_TO_JOB, task, "added.txt", "added");
		assertEquals(job.iID, cargoFile("added.txt").iJobID);
		assertEquals(12, cargoFile("added.txt").iStatusID);
		assertEquals("press", cargoFile("added.txt").strLocation);
		assertArrayEquals("added".getBytes(), cargoFile("added.txt").data);
	}

	@Test
	void cargoActionAttachesAFileToAFile() throws Exception {
		CargoTaskAttachFileToFileModel task = new CargoTaskAttachFileToFileModel();

		job("attach-to.txt", "job");
		task.setFileName("attach-to.txt");
		task.setAttachmentPath(new File(mfolder, "items/attach-to.txt").getPath());
		task.setAttachmentName("note");
		// The item file is empty; the attachment comes from `attachmentPath`, which holds the text
		// `job`.
		cargo(CargoTask.ATTACH_FILE_TO_FILE, task, "unused.txt", "");
		assertArrayEquals("job".getBytes(), cargoFile("attach-to.txt").mapAttachment.get("note"));
	}

	@Test
	void cargoActionForcesAnUpdateOfAJob() throws Exception {
		CargoTaskForceUpdateModel task = new CargoTaskForceUpdateModel();
		CargoStandIn.CargoJob job = job("force.txt", "job");

		task.setJobID(String.valueOf(job.iID));
		cargo(CargoTask.FORCE_UPDATE, task, "force.txt", "job");
		// The job object was fetched before the update, and the count is read from that same
		// object afterwards: one broadcast for one forced update.
		assertEquals(1, job.iBroadcasts);
	}

	@Test
	void cargoActionUpdatesAFile() throws Exception {
		CargoTaskUpdateFileModel task = new CargoTaskUpdateFileModel();
		CargoMetadataModel meta = new CargoMetadataModel();

		job("update.txt", "job");
		meta.setMetadataID(33);
		meta.setValue("Ann");
		task.setFileName("update.txt");
		task.setFileStatusID(13);
		task.setList("fileMetadataList", List.of(meta));
		cargo(CargoTask.UPDATE_FILE, task, "update.txt", "job");
		assertEquals(13, cargoFile("update.txt").iStatusID);
		// Metadata set with ID 33 reads back under the name `Photographer`.
		assertEquals("Ann", cargoFile("update.txt").mapMeta.get("Photographer"));
	}
}
