/*
 * Drives the server only through its web API on a TestServer. Components and a workflow setup are
 * saved as XML, the workflow is switched to running, and a file dropped into its hot folder must
 * come out in the copy folder. The first test then reads the workflow's handlers back as JSON,
 * along with the first handler's events. The second test saves the running setup again with one
 * more source and expects that source's file to be copied too. Each test opens its own TestServer
 * in try-with-resources.
 */
package se.obmevo.corbit.server.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.obmevo.corbit.server.workflow.Components.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.obmevo.corbit.common.AWComponentModel;
import se.obmevo.corbit.common.CorbitConstants;
import se.obmevo.corbit.common.HandlingStatus;
import se.obmevo.corbit.common.HandlingTransferModel;
import se.obmevo.corbit.common.WorkflowMapLinkModel;
import se.obmevo.corbit.common.WorkflowSetupModel;
import se.obmevo.corbit.common.wcomponent.action.ActionCopyModel;
import se.obmevo.corbit.server.TestServer;
import se.obmevo.util.StringUtil;

/**
 * A workflow set up through the web API as the client sends it runs on the started server, and
 * its handling and events come back through the API.
 */
class WorkflowApiTest
{
	@TempDir File mfolder;
	
	private static void saveComponent(TestServer server, AWComponentModel mod) throws Exception
	{
		// The model's XML is formatted and sent as dataXML.
		String strXML = server.call("r", "api-saveWorkflowComponent", "dataXML", StringUtil.formatXML(mod.toXML()));
		// A result attribute of "0" means the save was accepted; the reply XML serves as the
		// failure message.
		assertEquals("0", TestServer.attribute(strXML, "result"), strXML);
	}
	
	/**
	 * Saves a workflow folder source, file filter and copy through the API, puts a file in the folder
	 * and starts the workflow until the file is copied (the live workflow appears once the saved setup
	 * reaches its manager).
	 */
	private static WorkflowSetupModel startCopyWorkflow(TestServer server, File folderIn, File folderOut, String strFile, String strText) throws Exception
	{
		AWComponentModel source = folderSource(folderIn), filter = fileFilter(), copy = destination(new ActionCopyModel(), folderOut);
		WorkflowSetupModel setup = new WorkflowSetupModel();
		setup.setName("API workflow");
		// Each component is saved before its item is added to the map, so the saved setup refers
		// to stored components.
		for (AWComponentModel cmp : new AWComponentModel[] {source, filter, copy}) {
			saveComponent(server, cmp);
			setup.getWorkflowMap().addWorkflowItem(cmp.getVCID(), cmp.getVIID(), cmp.getClassID());
		}
		// Items reach the filter through the INITIAL row, and only the filter's pass connector is
		// linked, to the copy.
		setup.getWorkflowMap().getWorkflowLinks().add(new WorkflowMapLinkModel("INITIAL", "INITIAL", filter.getVIID(), CorbitConstants.CONNECTOR_INPUT));
		setup.getWorkflowMap().getWorkflowLinks().add(new WorkflowMapLinkModel(filter.getVIID(), "pass", copy.getVIID(), CorbitConstants.CONNECTOR_INPUT));
		server.call("r", "api-saveWorkflow", "dataXML", StringUtil.formatXML(setup.toXML()));
		Files.writeString(new File(folderIn, strFile).toPath(), strText);
		File fileOut = new File(folderOut, strFile);
		// Up to 30 one-second rounds, ending once the file is copied. Every fifth round (0, 5, 10
		// and so on) asks again for the running state, since the live workflow may not exist yet
		// when the first request arrives.
		for (int i = 0; i < 30 && !fileOut.exists(); i++) {
			if (i % 5 == 0) server.call("r", "api-setWorkflowRunningState", "dataVCID", setup.getVCID(), "stateRun", "true");
			Thread.sleep(1000);
		}
		// No assertion here; callers check that the file was copied.
		return setup;
	}
	
	@Test
	void folderToCopyWithHandlingAndEvents() throws Exception
	{
		File folderIn = new File(mfolder, "in"), folderOut = new File(mfolder, "out");
		folderIn.mkdirs();
		try (TestServer server = new TestServer(new Properties())) {
			WorkflowSetupModel setup = startCopyWorkflow(server, folderIn, folderOut, "api.txt", "through the API");
			assertEquals("through the API", Files.readString(new File(folderOut, "api.txt").toPath()));
			
			JSONArray rgHandler = new JSONArray();
			// Up to 20 tries half a second apart, until the details list at least one handler.
			for (int i = 0; i < 20 && rgHandler.length() == 0; i++, Thread.sleep(500)) {
				rgHandler = new JSONObject(server.call("r", "api-loadWorkflowObjectDetails", "wVCID", setup.getVCID(), "loadHandled", "true"))
						.getJSONArray("handlers");
			}
			// The first handler is taken; api.txt is the only file put into the folder.
			HandlingTransferModel handling = HandlingTransferModel.fromJSON(rgHandler.getJSONObject(0));
			assertEquals(HandlingStatus.HANDLED_OK, handling.getStatus());
			JSONArray rgEvent = new JSONObject(server.call("r", "api-getHandleEvents", "handlerDBID", "" + handling.getDatabaseID()))
					.getJSONArray("dataList");
			// The events array serves as the failure message.
			assertTrue(rgEvent.length() > 0, rgEvent.toString());
		}
	}
	
	@Test
	void sourceAddedToRunningWorkflowRuns() throws Exception
	{
		File folderIn = new File(mfolder, "in"), folderIn2 = new File(mfolder, "in2"), folderOut = new File(mfolder, "out");
		folderIn.mkdirs();
		folderIn2.mkdirs();
		try (TestServer server = new TestServer(new Properties())) {
			WorkflowSetupModel setup = startCopyWorkflow(server, folderIn, folderOut, "first.txt", "first");
			assertTrue(new File(folderOut, "first.txt").exists(), "workflow not running");
			
			// The running workflow is saved again with a second folder source, as the client saves an edit
			AWComponentModel source2 = folderSource(folderIn2);
			saveComponent(server, source2);
			// No link is added; the test expects the new source's items to enter through the
			// existing INITIAL row.
			setup.getWorkflowMap().addWorkflowItem(source2.getVCID(), source2.getVIID(), source2.getClassID());
			server.call("r", "api-saveWorkflow", "dataXML", StringUtil.formatXML(setup.toXML()));
			Files.writeString(new File(folderIn2, "second.txt").toPath(), "second");
			File fileOut = new File(folderOut, "second.txt");
			// Waits up to 20 seconds for the second file.
			for (int i = 0; i < 20 && !fileOut.exists(); i++) Thread.sleep(1000);
			assertTrue(fileOut.exists(), "file in the added source's folder was not handled");
		}
	}
}
