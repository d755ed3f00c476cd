package se.obmevo.corbit.common.portfolio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.wcomponent.action.ActionPortfolioModel;
import se.obmevo.http.BHttpResponse;
import standin.PortfolioStandIn;

/**
 * The Portfolio calls of the workflows against the stand-in server.
 */
class PortfolioUtilTest {
	@TempDir
	static Path				mpathCatalogs;
	static PortfolioStandIn	mserver;
	static int				miPort;

	/**
	 * Keeps the files the util hands back.
	 */
	static class DownloadAction extends ActionPortfolioModel {
		private static final long	serialVersionUID	= 1L;
		List<byte[]>				mlstData			= new ArrayList<>();

		@Override
		public void fileDownloaded(BHttpResponse response, HandlingModel handler, IItemWrapper item, FTFile fileSource) {
			try {
				mlstData.add(Files.readAllBytes(response.getFileContent().toPath()));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public PortfolioServerModel getPortfolioServer() {
			return null;
		}
	}

	@BeforeAll
	static void start() throws Exception {
		Files.createDirectories(mpathCatalogs.resolve("News"));
		Files.writeString(mpathCatalogs.resolve("News/a.txt"), "first");
		Files.writeString(mpathCatalogs.resolve("News/b.txt"), "second");
		Files.writeString(mpathCatalogs.resolve("News/c.jpg"), "third");
		mserver = new PortfolioStandIn(mpathCatalogs.toFile(), "editor", "secret", null);
		miPort = mserver.start(0);
	}

	@AfterAll
	static void stop() throws Exception {
		mserver.stop();
	}

	private static PortfolioUtil login(int iPageSize) throws Exception {
		PortfolioUtil util = new PortfolioUtil(null, null, iPageSize);

		util.setData("http", "127.0.0.1", miPort, null);
		assertTrue(util.login("editor", "secret"));
		return util;
	}

	private static <T extends PortfolioTaskAssetGeneralModel> T task(T task, PortfolioQueryOperator operator, String strField, String strValue) throws Exception {
		PortfolioAssetTermModel term = new PortfolioAssetTermModel();

		task.setCatalogID("News");
		term.setOperator(operator);
		term.setFieldName(strField);
		term.setTermValue(strValue);
		task.setList("assetTermList", List.of(term));
		task.setXML(task.toXML());
		return task;
	}

	@Test
	void listsCatalogsAndPagesThroughMatchingAssets() throws Exception {
		PortfolioUtil util = login(1);
		List<PortfolioAssetModel> lst = util.getAssets(task(new PortfolioTaskGetAssetModel(), PortfolioQueryOperator.ENDS_WITH, "Filename", ".txt"), null, null, "action");

		assertEquals("News", util.getCatalogs(null, "action").get(0).getID());
		assertEquals(List.of("a.txt", "b.txt"), lst.stream().map(PortfolioAssetModel::getFileName).toList());
		assertEquals(5, lst.get(0).getLength());
	}

	@Test
	void updatesFieldValuesOfTheSelectedAsset() throws Exception {
		PortfolioTaskUpdateAssetModel task = new PortfolioTaskUpdateAssetModel();
		PortfolioAssetChangeActionModel change = new PortfolioAssetChangeActionModel();

		change.setAction(PortfolioFieldValueChangeAction.ADD);
		change.setFieldName("Keywords");
		change.setNewValue("spring|sale");
		task.setList("assetChangeList", List.of(change));
		login(10).updateAssets(task(task, PortfolioQueryOperator.EQUALS, "Filename", "b.txt"), null, null, null);

		assertEquals(List.of("spring", "sale"), mserver.values("News", "2", "Keywords"));
		assertEquals(List.of(), mserver.values("News", "1", "Keywords"));
	}

	@Test
	void downloadsTheOriginalOfTheSelectedAsset() throws Exception {
		DownloadAction action = new DownloadAction();

		login(10).downloadAssetOriginal(action, task(new PortfolioTaskGetAssetOriginalModel(), PortfolioQueryOperator.CONTAINS, "Filename", "c.jp"), null, null,
				new FTFile(new File("unused")));

		assertEquals(1, action.mlstData.size());
		assertArrayEquals("third".getBytes(), action.mlstData.get(0));
	}

	@Test
	void refusesAWrongPassword() throws Exception {
		PortfolioUtil util = new PortfolioUtil(null, null, 10);

		util.setData("http", "127.0.0.1", miPort, null);
		assertFalse(util.login("editor", "wrong"));
	}
}
