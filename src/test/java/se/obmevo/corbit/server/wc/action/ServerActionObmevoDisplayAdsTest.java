/*
 * Runs `ServerActionObmevoDisplayAds` once against a `DisplayAdsStandIn` server that is started on
 * a free port before each test and stopped after it. The action is configured only through model
 * properties, including the upload URL on that port. The test then checks the form fields and
 * image the server received, and the response code the action puts in the handler's buckets.
 */
package se.obmevo.corbit.server.wc.action;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.wcomponent.action.ActionObmevoDisplayAdsModel;
import se.obmevo.corbit.server.ServerHandlingModel;
import standin.DisplayAdsStandIn;

/**
 * The Display Ads action uploading an item's ad to the stand-in server.
 */
class ServerActionObmevoDisplayAdsTest {
	@TempDir
	File				mdir;
	DisplayAdsStandIn	mserver;
	int					miPort;

	@BeforeEach
	void start() throws Exception {
		mserver = new DisplayAdsStandIn();
		// `start(0)` returns the port actually bound, which goes into the upload URL.
		miPort = mserver.start(0);
	}

	@AfterEach
	void stop() throws Exception {
		mserver.stop();
	}

	@Test
	void uploadsTheAdWithItsImageAndKeepsTheAnswer() throws Exception {
		File fileImage = new File(mdir, "portrait.jpg");
		ServerActionObmevoDisplayAds action = new ServerActionObmevoDisplayAds();
		ServerHandlingModel handler = new ServerHandlingModel();

		// Three known bytes, so the received image can be compared byte for byte.
		Files.write(fileImage.toPath(), new byte[] {7, 8, 9});
		action.setName("ads");
		action.setModelProperty(ActionObmevoDisplayAdsModel.P_SERVER_URL, "http://127.0.0.1:" + miPort + "/ads/upload", false);
		action.setModelProperty(ActionObmevoDisplayAdsModel.P_UUID, "ad-42", false);
		action.setModelProperty(ActionObmevoDisplayAdsModel.P_TITLE, "In memoriam", false);
		// Sent as `Acme; Globex` but received as `Acme,Globex`, per the check below.
		action.setModelProperty(ActionObmevoDisplayAdsModel.P_BRAND_NAMES, "Acme; Globex", false);
		action.setModelProperty(ActionObmevoDisplayAdsModel.P_CATEGORY_ID, "3", false);
		action.setModelProperty(ActionObmevoDisplayAdsModel.P_MAIN_IMAGE_PATH, fileImage.getPath(), false);
		action.executeAction(handler, new ItemQueue(new FTFile(fileImage), "ads", "1", ""));

		Map<String, String> mapField = mserver.ads().get(0).mapField;

		assertEquals("In memoriam", mapField.get("title"));
		assertEquals("Acme,Globex", mapField.get("brand"));
		assertEquals("3", mapField.get("category_id"));
		// The image arrives under the part name `main.jpg`, whatever the local file is called.
		assertArrayEquals(new byte[] {7, 8, 9}, mserver.ads().get(0).mapImage.get("main.jpg"));
		// The bucket key is the action name `ads` followed by `.response.code`.
		assertEquals("200", handler.getStrongBucketValue("ads.response.code").toString());
	}
}
