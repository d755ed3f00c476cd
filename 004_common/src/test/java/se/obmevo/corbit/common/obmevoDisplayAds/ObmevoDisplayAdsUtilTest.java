package se.obmevo.corbit.common.obmevoDisplayAds;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.obmevo.restapi.RESTCallType;
import se.obmevo.restapi.RESTConnection;
import se.obmevo.restapi.RESTFileParameter;
import se.obmevo.restapi.RESTParameter;
import standin.DisplayAdsStandIn;

/**
 * The Display Ads connection test and upload against the stand-in server.
 */
class ObmevoDisplayAdsUtilTest {
	@TempDir
	Path				mpath;
	DisplayAdsStandIn	mserver;
	String				mstrURL;

	@BeforeEach
	void start() throws Exception {
		mserver = new DisplayAdsStandIn();
		mstrURL = "http://127.0.0.1:" + mserver.start(0) + "/ads/upload";
	}

	@AfterEach
	void stop() throws Exception {
		mserver.stop();
	}

	@Test
	void pingsAndReadsTheConfigBesideTheUploadEndPoint() throws Exception {
		ObmevoDisplayAdsConfig config = ObmevoDisplayAdsUtil.doGetConfig(ObmevoDisplayAdsUtil.calculateConfigEndPoint(mstrURL), null);

		assertTrue(ObmevoDisplayAdsUtil.doPingUploadAd(mstrURL, null));
		assertEquals(List.of("News", "News / Sport", "Obituaries"), config.getCategories().stream().map(ObmevoDisplayAdsConfig.Category::getName).toList());
		assertTrue(config.getBrands().get(0).isDefault());
	}

	@Test
	void uploadsAnAdWithItsImageAsMultipartPut() throws Exception {
		Path image = Files.write(mpath.resolve("main.jpg"), new byte[] {1, 2, 3});
		RESTConnection conn = new RESTConnection(mstrURL, RESTCallType.PUT, null);

		conn.addParameter(new RESTParameter("uuid", "ad-1", null));
		conn.addParameter(new RESTParameter("title", "Åsa's café", null));
		conn.addFiles(List.of(new RESTFileParameter("main.jpg", image.toFile())));
		Map<String, Object> map = conn.call(10000, null);

		assertEquals(200, map.get("response.code"));
		assertEquals("Åsa's café", mserver.ads().get(0).mapField.get("title"));
		assertArrayEquals(new byte[] {1, 2, 3}, mserver.ads().get(0).mapImage.get("main.jpg"));
	}
}
