/*
 * Manages the server's workflow setup models, loading, saving and deleting them through the
 * workflow table handler. Each model added to the set is also logged as collapsible, HTML-escaped,
 * formatted XML.
 */
package se.obmevo.corbit.server.manager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerWorkflowSetupModel;
import se.obmevo.corbit.server.service.util.CorbitServerUtil;
import se.obmevo.core.LUtil;

public class WorkflowSetupManager extends AServerManager<ServerWorkflowSetupModel> {
	public WorkflowSetupManager() {
		super(CorbitServerUtil.getManagerThreadGroup(), "Workflow Setup Manager");
	}

	@Override
	protected void dataModelAdded(ServerWorkflowSetupModel data) {
		super.dataModelAdded(data);
		try {
			// The entry title carries the workflow name, and the body is the model's XML, escaped
			// so it shows as text in HTML log views.
			log(Level.FINER, LUtil.logWrapCollapsible("Added '"+data.getName()+"'", LUtil.htmlEscape(LUtil.formatXML(data.toXML()))));
		} catch (TransformerException | IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected String getManagerName() {
		return "workflow model";
	}

	@Override
	public void initImpl() {
		super.initImpl();
	}

	@Override
	protected List<ServerWorkflowSetupModel> loadFromBackend() throws IOException {
		return CorbitServer.getDBServer().getHandlerWorkflow().getItems(null, null, true);
	}

	@Override
	protected void removeFromBackend(ServerWorkflowSetupModel mod, String strUserVCID) throws SQLException, TransformerException, IOException {
		CorbitServer.getDBServer().getHandlerWorkflow().deleteItem(mod.getVCID(), strUserVCID);
	}

	@Override
	protected void saveToBackend(ServerWorkflowSetupModel mod, String strUserVCID) throws SQLException, TransformerException,
			IOException {
		CorbitServer.getDBServer().getHandlerWorkflow().saveItem(mod, strUserVCID);
	}

}
