/*
 * Runs ServerGAMServerModel.doAddCreativeToLineItem against a GoogleAdManagerStandIn started for
 * each test with fixed client credentials, then checks what that server recorded. The model's GAM
 * config points both the API end point and the token URL at that server, so a refresh token it
 * does not know makes the login fail. One test adds a folder of two images to line item 11. The
 * other passes one image with a wrong token and expects the task to fail with nothing created.
 */
package se.obmevo.corbit.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.api.ads.admanager.axis.v202111.DestinationUrlType;

import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.googleAdManager.GAMCreativeType;
import se.obmevo.corbit.common.googleAdManager.GAMCreativeTypeImageModel;
import se.obmevo.corbit.common.googleAdManager.GAMLineItemActivateType;
import se.obmevo.corbit.common.googleAdManager.GAMTaskAddCreativeToLineItem;
import se.obmevo.corbit.server.wc.action.ServerActionGAM;
import standin.GoogleAdManagerStandIn;

/**
 * The Google Ad Manager action's task, adding the images of a folder item to a line item of the
 * stand-in network.
 */
class ServerGAMServerModelTest {
	@TempDir
	File					mdir;
	GoogleAdManagerStandIn	mserver;
	ServerGAMServerModel	mmodel;

	@BeforeEach
	void start() throws Exception {
		mserver = new GoogleAdManagerStandIn("client", "secret", "refresh");
		// Port 0 lets the server pick a free port, and the config below builds both of its URLs
		// from that port.
		int iPort = mserver.start(0);

		mmodel = new ServerGAMServerModel();
		mmodel.setGAMNetworkCode("1234");
		// The client ID, secret and refresh token match the three values the server was created
		// with.
		mmodel.setGAMConfig("api.admanager.applicationName=test\napi.admanager.clientId=client\napi.admanager.clientSecret=secret\n"
				+ "api.admanager.refreshToken=refresh\napi.admanager.endpoint=http://127.0.0.1:" + iPort + "/\n"
				+ "api.admanager.tokenServerUrl=http://127.0.0.1:" + iPort + "/token\n");
	}

	@AfterEach
	void stop() throws Exception {
		mserver.stop();
	}

	@Test
	void addsEachImageOfTheFolderToTheLineItem() throws Exception {
		File dir = new File(mdir, "banners");
		GAMTaskAddCreativeToLineItem task = new GAMTaskAddCreativeToLineItem();
		GAMCreativeTypeImageModel creative = new GAMCreativeTypeImageModel();

		dir.mkdirs();
		// The two images in the folder give the two creatives and two associations asserted below.
		ImageIO.write(new BufferedImage(300, 250, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "a.png"));
		ImageIO.write(new BufferedImage(300, 250, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "b.png"));
		creative.setCreativeName("Spring");
		creative.setAdUnitWidth("300");
		// The height is given as "250.0" here, and the assert on the second creative shows it sent
		// as "250".
		creative.setAdUnitHeight("250.0");
		creative.setDestinationType(DestinationUrlType.CLICK_TO_WEB);
		creative.setDestinationURL("https://shop.example/");
		task.setLineItemID("11");
		task.setCreativeType(GAMCreativeType.IMAGE);
		task.setActivateType(GAMLineItemActivateType.ACTIVATE_IF_ALL_CREATIVES_EXISTS);
		task.setCreativeTypeSetup(creative.toXML());
		// The task stores its own XML, taken from toXML only after all of its setup above is done.
		task.setXML(task.toXML());
		mmodel.doAddCreativeToLineItem(task, new ServerHandlingModel(), null, new FTFile(dir), new ServerActionGAM());

		assertEquals(2, mserver.creatives().size());
		assertEquals("250", mserver.creatives().get(1).get("height"));
		assertEquals(2, mserver.lineItemCreativeAssociations().size());
		// READY is the line item's status after both creatives are added under the activate type
		// set above.
		assertEquals("READY", mserver.lineItems().get(0).get("status"));
	}

	@Test
	void aRefusedLoginFailsTheTask() throws Exception {
		File file = new File(mdir, "a.png");
		GAMTaskAddCreativeToLineItem task = new GAMTaskAddCreativeToLineItem();
		GAMCreativeTypeImageModel creative = new GAMCreativeTypeImageModel();

		ImageIO.write(new BufferedImage(300, 250, BufferedImage.TYPE_INT_RGB), "png", file);
		creative.setCreativeName("Spring");
		creative.setAdUnitWidth("300");
		creative.setAdUnitHeight("250");
		task.setLineItemID("11");
		task.setCreativeType(GAMCreativeType.IMAGE);
		task.setCreativeTypeSetup(creative.toXML());
		task.setXML(task.toXML());
		// Only the refresh token changes, so the failure comes from that token being refused.
		mmodel.setGAMConfig(mmodel.getGAMConfig().replace("refreshToken=refresh", "refreshToken=expired"));

		assertThrows(WorkflowRuntimeException.class, () -> mmodel.doAddCreativeToLineItem(task, new ServerHandlingModel(), null, new FTFile(file), new ServerActionGAM()));
		// Because the login fails, the task throws before any creative reaches the server.
		assertEquals(0, mserver.creatives().size());
	}
}
