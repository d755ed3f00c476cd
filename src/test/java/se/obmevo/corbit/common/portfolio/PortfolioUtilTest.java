/*
 * Runs PortfolioUtil against a PortfolioStandIn that serves a temporary catalog folder. The folder
 * and the server are set up once for the class. Each test points a new PortfolioUtil at the server
 * with setData and then logs in. The listing test filters one catalog by file name and checks the
 * names and lengths that come back, and the other test checks that a wrong password is refused.
 */
package se.obmevo.corbit.common.portfolio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.PortfolioStandIn;

/**
 * The Portfolio connection (login, catalogs) and the paging of asset lists against the stand-in
 * server.
 */
class PortfolioUtilTest {
	@TempDir
	static Path				mpathCatalogs;
	static PortfolioStandIn	mserver;
	static int				miPort;

	@BeforeAll
	static void start() throws Exception {
		// The sub-folder name becomes the catalog ID asserted below, and only the two .txt files
		// among its three files match the query.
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

	@Test
	void listsCatalogsAndPagesThroughMatchingAssets() throws Exception {
		PortfolioUtil util = new PortfolioUtil(null, null, 1);
		PortfolioTaskGetAssetModel task = new PortfolioTaskGetAssetModel();
		PortfolioAssetTermModel term = new PortfolioAssetTermModel();

		util.setData("http", "127.0.0.1", miPort, null);
		assertTrue(util.login("editor", "secret"));
		task.setCatalogID("News");
		term.setOperator(PortfolioQueryOperator.ENDS_WITH);
		term.setFieldName("Filename");
		term.setTermValue(".txt");
		task.setList("assetTermList", List.of(term));
		List<PortfolioAssetModel> lst = util.getAssets(task, null, null, "action");

		assertEquals("News", util.getCatalogs(null, "action").get(0).getID());
		assertEquals(List.of("a.txt", "b.txt"), lst.stream().map(PortfolioAssetModel::getFileName).toList());
		// 5 is the length of "first", the content of a.txt.
		assertEquals(5, lst.get(0).getLength());
	}

	@Test
	void refusesAWrongPassword() throws Exception {
		PortfolioUtil util = new PortfolioUtil(null, null, 10);

		util.setData("http", "127.0.0.1", miPort, null);
		assertFalse(util.login("editor", "wrong"));
	}
}
