/*
 * Checks that the Display Ads helpers reach a local DisplayAdsStandIn. A new server is started
 * before each test and stopped after it. The test derives the config end point from the upload
 * URL, reads the config from it and pings the upload end point.
 */
package se.obmevo.corbit.common.obmevoDisplayAds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.DisplayAdsStandIn;

/**
 * The Display Ads connection test against the stand-in server.
 */
class ObmevoDisplayAdsUtilTest {
	DisplayAdsStandIn	mserver;
	String				mstrURL;

	@BeforeEach
	void start() throws Exception {
		mserver = new DisplayAdsStandIn();
		// Port 0 lets start pick a free port and return it, so the URL names the port that is
		// actually bound.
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
}
