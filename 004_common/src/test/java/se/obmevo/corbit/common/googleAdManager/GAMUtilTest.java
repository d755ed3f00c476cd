package se.obmevo.corbit.common.googleAdManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.api.ads.admanager.axis.v202111.DestinationUrlType;
import com.google.api.ads.admanager.axis.v202111.ImageDensity;
import com.google.api.ads.common.lib.exception.OAuthException;

import se.obmevo.corbit.common.FTFile;
import standin.GoogleAdManagerStandIn;

/**
 * The Google Ad Manager action's calls against the stand-in network.
 */
class GAMUtilTest {
	@TempDir
	File					mdir;
	GoogleAdManagerStandIn	mserver;
	String					mstrConfig;

	@BeforeEach
	void start() throws Exception {
		mserver = new GoogleAdManagerStandIn("client", "secret", "refresh");
		int iPort = mserver.start(0);

		mstrConfig = "api.admanager.applicationName=test\napi.admanager.clientId=client\napi.admanager.clientSecret=secret\napi.admanager.refreshToken=refresh\n"
				+ "api.admanager.endpoint=http://127.0.0.1:" + iPort + "/\napi.admanager.tokenServerUrl=http://127.0.0.1:" + iPort + "/token\n";
	}

	@AfterEach
	void stop() throws Exception {
		mserver.stop();
	}

	@Test
	void addsAnImageCreativeToTheLineItemAndActivatesIt() throws Exception {
		File file = new File(mdir, "banner.png");
		Map<String, Object> mapResult = new HashMap<>();

		ImageIO.write(new BufferedImage(300, 250, BufferedImage.TYPE_INT_RGB), "png", file);
		new GAMUtil().doAddImageToLineItem(mstrConfig, "1234", new FTFile(file), 11, "Spring 300x250", 300, 250, null, ImageDensity.ONE_TO_ONE,
				DestinationUrlType.CLICK_TO_WEB, "https://shop.example/", "https://news.example/", GAMLineItemActivateType.ALWAYS_ACTIVATE, mapResult);

		Map<String, String> creative = mserver.creatives().get(0);

		assertEquals("501", creative.get("advertiserId"));
		assertEquals("banner.png", creative.get("fileName"));
		assertEquals(String.valueOf(file.length()), creative.get("imageBytes"));
		assertEquals(creative.get("id"), mserver.lineItemCreativeAssociations().get(0).get("creativeId"));
		assertEquals("ACTIVE", mserver.lineItems().get(0).get("status"));
		assertEquals("https://news.example/?gam_preview=11_" + creative.get("id"), mapResult.get("previewURL"));
	}

	@Test
	void countsOrdersAndRefusesAnUnknownRefreshToken() throws Exception {
		GAMUtil util = new GAMUtil();

		util.setData(mstrConfig, "1234");
		assertEquals(2, util.doGetOrderCount());
		util.setData(mstrConfig.replace("refreshToken=refresh", "refreshToken=old"), "1234");
		assertThrows(OAuthException.class, util::doGetOrderCount);
	}
}
