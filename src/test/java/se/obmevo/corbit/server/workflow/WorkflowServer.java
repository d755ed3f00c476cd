package se.obmevo.corbit.server.workflow;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import se.obmevo.corbit.common.AWComponentModel;
import se.obmevo.corbit.common.AWorkflowFilterModel;
import se.obmevo.corbit.common.CorbitConstants;
import se.obmevo.corbit.common.WorkflowMapLinkModel;
import se.obmevo.corbit.common.WorkflowSetupModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerWorkflowSetupModel;
import se.obmevo.corbit.server.service.CorbitService;
import se.obmevo.core.LUtil;
import se.obmevo.util.StringUtil;

/**
 * Runs one server for all workflow tests in a temporary working folder, and saves components and
 * workflows the way the API handlers do.
 */
final class WorkflowServer
{
	static File mfolderWork;
	/** The broker's TCP port (topic.live). */
	static int miPortBroadcast;
	
	private WorkflowServer() {}
	
	static synchronized void start() throws Exception
	{
		if (mfolderWork != null) return;
		mfolderWork = Files.createTempDirectory("wfserver").toFile();
		new File(mfolderWork, "config").mkdirs();
		Files.writeString(new File(mfolderWork, "config/CorbitServerConfig.prop").toPath(),
				"www.port=" + freePort() + "\nbroadcast.port.tcp=" + (miPortBroadcast = freePort())
				+ "\nlogFolder=" + new File(mfolderWork, "logs").getAbsolutePath().replace("\\", "/") + "\n");
		// The server keeps its data under the working folder and its caches under the home folder
		System.setProperty("user.dir", mfolderWork.getAbsolutePath());
		System.setProperty("user.home", mfolderWork.getAbsolutePath());
		CorbitService.main(new String[0]);
		await(120, () -> {
			CorbitServer server = (CorbitServer) LUtil.get("Corbit.currentServer");
			return server != null && server.isRunning() && !server.isStartingUp();
		});
	}
	
	static int freePort() throws IOException
	{
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
	
	static void await(int iSeconds, BooleanSupplier condition) throws InterruptedException
	{
		long lEnd = System.currentTimeMillis() + iSeconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > lEnd) throw new AssertionError("Timed out after " + iSeconds + " s");
			Thread.sleep(100);
		}
	}
	
	/** Saves a component as APISaveWorkflowComponent does with the posted XML. */
	static AWComponentModel save(AWComponentModel mod) throws Exception
	{
		AWComponentModel modServer = CorbitServer.getWComponentManager().createWComponent(
				StringUtil.getXMLRootElement(StringUtil.formatXML(mod.toXML())));
		CorbitServer.getWComponentManager().updateComponent(modServer, "unknown", true, null, "test");
		return modServer;
	}
	
	/**
	 * Saves and starts a workflow of the given components; links are given as
	 * {fromVIID or INITIAL, connector, toVIID} triples.
	 */
	static String runWorkflow(AWComponentModel[] cmps, String[]... links) throws Exception
	{
		return runWorkflow("", cmps, links);
	}
	
	/** As runWorkflow, with the map's layout XML (where error connectors keep their setup). */
	static String runWorkflow(String strLayoutXML, AWComponentModel[] cmps, String[]... links) throws Exception
	{
		WorkflowSetupModel setup = new WorkflowSetupModel();
		setup.setName("Test " + System.nanoTime());
		setup.getWorkflowMap().setWorkflowLayoutXML(strLayoutXML);
		for (AWComponentModel cmp : cmps) {
			setup.getWorkflowMap().addWorkflowItem(cmp.getVCID(), cmp.getVIID(), cmp.getClassID());
		}
		for (String[] link : links) {
			setup.getWorkflowMap().getWorkflowLinks().add(new WorkflowMapLinkModel(link[0], link[1], link[2], CorbitConstants.CONNECTOR_INPUT));
		}
		return runWorkflow(setup);
	}
	
	/** Saves the workflow as APISaveWorkflow does with the posted XML, and starts it. */
	static String runWorkflow(WorkflowSetupModel setup) throws Exception
	{
		// As APISaveWorkflow: the posted XML read into the server's setup model
		ServerWorkflowSetupModel mod = new ServerWorkflowSetupModel();
		mod.setXML(StringUtil.getXMLRootElement(StringUtil.formatXML(setup.toXML())));
		CorbitServer.getLiveWorkflowManager().setImported(mod.getVCID());
		CorbitServer.getWorkflowManager().change(mod, "unknown", true);
		// The live workflow is added by the manager's listener, as before a client starts it
		await(30, () -> CorbitServer.getLiveWorkflowManager().getDataWithVCID(mod.getVCID()) != null);
		CorbitServer.getLiveWorkflowManager().setWorkflowRunning(mod.getVCID(), true, 0);
		return mod.getVCID();
	}
	
	/**
	 * Saves the components and runs source -> first -> ... -> last, each joined to the next by
	 * its pass (filter) or passon (action) connector.
	 */
	static String runChain(AWComponentModel... cmps) throws Exception
	{
		String[][] links = new String[cmps.length - 1][];
		for (int i = 0; i < cmps.length; i++) cmps[i] = save(cmps[i]);
		for (int i = 1; i < cmps.length; i++) {
			links[i - 1] = i == 1 ? new String[] {"INITIAL", "INITIAL", cmps[i].getVIID()}
					: new String[] {cmps[i - 1].getVIID(), cmps[i - 1] instanceof AWorkflowFilterModel ? "pass" : "passon", cmps[i].getVIID()};
		}
		return runWorkflow(cmps, links);
	}
	
	static int handledOk(String strVCID)
	{
		return CorbitServer.getLiveWorkflowManager().getDataWithVCID(strVCID).getHandledOkCount();
	}
	
	static int handledFailed(String strVCID)
	{
		return CorbitServer.getLiveWorkflowManager().getDataWithVCID(strVCID).getHandledErrorCount();
	}
	
	static void stopWorkflow(String strVCID)
	{
		CorbitServer.getLiveWorkflowManager().setWorkflowRunning(strVCID, false, 0);
	}
}
