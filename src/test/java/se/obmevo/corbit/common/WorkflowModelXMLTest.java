/*
 * Checks that workflow setup, handling state and item queues survive the text forms that client,
 * server and database use. WorkflowSetupModel goes through toXML and setXML. A handling's bucket
 * values go through their XML and its status through its database number, item queues go through
 * FTUtil's list XML, and the client's view of a handling goes through HandlingTransferModel JSON.
 * TestHandlingModel and TestLiveWorkflowModel override the lookups that would need a running
 * workflow, so the models can be built alone. The last test shows that message arguments are kept
 * per workflow instance.
 */
package se.obmevo.corbit.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import se.obmevo.bucket.BucketBoolean;
import se.obmevo.bucket.BucketString;
import se.obmevo.corbit.common.util.FTUtil;
import se.obmevo.core.LUtil;
import se.obmevo.core.ftp.LFtpFile;
import se.obmevo.util.StringUtil;

class WorkflowModelXMLTest
{
	/** A handling as the server's, without its services. */
	static class TestHandlingModel extends HandlingModel
	{
		private static final long serialVersionUID = 1L;
		
		TestHandlingModel(FTFile file)
		{
			// The workflow VCID "wf-1" given here is what handlingSeenByClient reads back from the
			// transfer model.
			super("wf-1", "src-1", file, null, null);
		}
		
		/**
		 * Returning null keeps these models free of a live workflow and of file downloads.
		 */
		@Override public FTFile getLocalFtpFile(LFtpFile fileFTP, boolean fDownloadMissing) {return null;}
		@Override public LiveWorkflowModel getWorkflow() {return null;}
	}
	
	
	/** A live workflow without its setup. */
	static class TestLiveWorkflowModel extends LiveWorkflowModel
	{
		private static final long serialVersionUID = 1L;
		
		@Override public WorkflowSetupModel getWorkflowSetupModel() {return null;}
	}
	
	
	@Test
	void workflowSetupRoundTrip() throws Exception
	{
		WorkflowSetupModel mod = new WorkflowSetupModel();
		mod.setName("Print");
		mod.setAutoActivate(true);
		mod.setSuspensionTimeout(45000);
		mod.setWorkflowBucket("customer", new BucketString("ACME"));
		mod.getWorkflowMap().addWorkflowItem("vc-filter", "vi-filter", CorbitConstants.WCMP_FILTER_FILE);
		// The link joins the INITIAL connector to the filter's "input" connector, and the
		// read-back checks both ends of the destination side.
		mod.getWorkflowMap().getWorkflowLinks().add(new WorkflowMapLinkModel("INITIAL", "INITIAL", "vi-filter", "input"));
		
		// Sent as XML text, as client and server exchange it
		WorkflowSetupModel modRead = new WorkflowSetupModel();
		// LUtil.formatXML turns the DOM into text and getXMLRootElement parses it again, the form
		// in which setups are sent.
		modRead.setXML(StringUtil.getXMLRootElement(LUtil.formatXML(mod.toXML())));
		
		assertEquals("Print", modRead.getName());
		assertTrue(modRead.isAutoActivate());
		assertEquals(45000, modRead.getSuspensionTimeout());
		assertEquals("ACME", modRead.getWorkflowBucket("customer").toString());
		// A bucket name that was never set gives null.
		assertNull(modRead.getWorkflowBucket("other"));
		assertTrue(modRead.hasComponentWithVCID("vc-filter"));
		assertFalse(modRead.hasComponentWithVCID("vc-other"));
		WorkflowMapLinkModel link = modRead.getWorkflowMap().getWorkflowLinks().get(0);
		assertEquals("vi-filter", link.getDestinationComponentVIID());
		assertEquals("input", link.getDestinationConnectorUID());
		
		// A changed map is written again with the setup
		modRead.getWorkflowMap().addWorkflowItem("vc-copy", "vi-copy", CorbitConstants.WCMP_ACTION_COPY);
		WorkflowSetupModel modAgain = new WorkflowSetupModel();
		// Here setXML takes the element from toXML directly, without the text step.
		modAgain.setXML(modRead.toXML());
		assertEquals(2, modAgain.getWorkflowMap().getWorkflowItemIDs().size());
	}
	
	
	@Test
	void handlingStateSurvivesStorage() throws Exception
	{
		FTFile file = new FTFile("/in/a.jpg");
		TestHandlingModel handler = new TestHandlingModel(file);
		handler.setStatus(HandlingStatus.SUSPENDED);
		// The ampersand and angle brackets check that bucket strings are escaped in the XML and
		// restored on reading.
		handler.setStrongBucketValue("name", new BucketString("<x & y>"));
		handler.setStrongBucketValue("done", new BucketBoolean(true));
		
		// The database keeps the status number and the bucket XML
		assertEquals(HandlingStatus.SUSPENDED, HandlingStatus.parse("" + handler.getStatus().getDBValue()));
		TestHandlingModel handlerRead = new TestHandlingModel(file);
		handlerRead.setStrongBucketXML(LUtil.formatXML(handler.getStrongBucketXML()));
		assertEquals("<x & y>", handlerRead.getStrongBucketValue("name").toString());
		// Each bucket value keeps its type, not just its text.
		assertTrue(handlerRead.getStrongBucketValue("done") instanceof BucketBoolean);
		
		// Queues of a suspended handling are stored and read back
		ItemQueue queue = new ItemQueue(file, "Main", null, null);
		WorkflowMapModel map = new WorkflowMapModel();
		map.addWorkflowItem("vc-1", "vi-1", CorbitConstants.WCMP_ACTION_COPY);
		queue.setWorkflowMap(map);
		// A sub handler pairs a component VIID with its connector ID and two display texts.
		queue.addSubHandler(new ComponentConnectorPair("vi-1", "passon", "Copy", "[action] Move"));
		queue.setErrorMode(ErrorMode.STOP);
		// The queue list is written with getItemQueueList, formatted to text and parsed back with
		// parseItemQueueList.
		List<ItemQueue> lst = FTUtil.parseItemQueueList(LUtil.formatXML(FTUtil.getItemQueueList(List.of(queue))));
		ItemQueue queueRead = lst.get(0);
		assertEquals(queue.getUID(), queueRead.getUID());
		// The only error setting made was ErrorMode.STOP, and the queue reads back as an error
		// handler.
		assertTrue(queueRead.isErrorHandler());
		assertEquals("/in/a.jpg", ((FTFile) queueRead.getItem()).getFilePath());
		assertEquals("vi-1", queueRead.getWorkflowMapSub().getWorkflowItemIDs().get(0).getVIID());
		// nextHandler returns the pending sub handler; once it is removed nothing is left and null
		// comes back.
		ComponentConnectorPair ccp = (ComponentConnectorPair) queueRead.nextHandler();
		assertEquals("vi-1", ccp.getComponentVIID());
		assertEquals("passon", ccp.getConnectorID());
		queueRead.removeSubHandler(ccp);
		assertNull(queueRead.nextHandler());
	}
	
	
	@Test
	void handlingSeenByClient() throws IOException
	{
		TestHandlingModel handler = new TestHandlingModel(new FTFile("/in/b.pdf"));
		handler.setDatabaseID(12);
		handler.setStatus(HandlingStatus.HANDLED_OK);
		
		// The transfer model is written as JSON and read with fromJSON, as the client receives it.
		HandlingTransferModel transfer = HandlingTransferModel.fromJSON(new HandlingTransferModel(handler).toJSON());
		assertEquals(12, transfer.getDatabaseID());
		assertEquals(HandlingStatus.HANDLED_OK, transfer.getStatus());
		assertEquals("b.pdf", transfer.getFile().getFileName());
		assertEquals("wf-1", transfer.getWorkflowVCID());
		
		// The same item again is in queue; another file is not
		assertEquals(HandlerComparison.EQUAL_NOT_WEAK, handler.compareWorkflowObject(new FTFile("/in/b.pdf"), true));
		assertEquals(HandlerComparison.NOT_EQUAL, handler.compareWorkflowObject(new FTFile("/in/c.pdf"), true));
	}
	
	
	@Test
	void messageArgumentsStayWithTheirWorkflow()
	{
		LiveWorkflowModel mod1 = new TestLiveWorkflowModel();
		LiveWorkflowModel mod2 = new TestLiveWorkflowModel();
		// The message property is pipe-separated text: getMessageData reads the type from the
		// first field and getMessageArguments returns the remaining fields. Two instances are set
		// so that shared state would show up as mixed arguments.
		mod1.setModelProperty(LiveWorkflowModel.P_MESSAGE_DATA, "DOWNLOADS|1|a.pdf", false);
		mod2.setModelProperty(LiveWorkflowModel.P_MESSAGE_DATA, "DOWNLOADS|2|b.pdf", false);
		
		assertEquals(LiveWorkflowMessageType.DOWNLOADS, mod1.getMessageData());
		assertEquals(LiveWorkflowMessageType.DOWNLOADS, mod2.getMessageData());
		assertEquals(List.of("1", "a.pdf"), mod1.getMessageArguments());
		assertEquals(List.of("2", "b.pdf"), mod2.getMessageArguments());
	}
}
