/*
 * Manages GAM server models stored in the common-resources handler. Loading passes a new
 * ServerGAMServerModel to getItems, and the casts in this class rely on the loaded models being
 * that subtype. compareAndSave reuses an existing model whose config and networkCode both compare
 * equal, and otherwise stores the given one through change. A removed model is released before the
 * base class handles the removal.
 */
package se.obmevo.corbit.server.manager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.googleAdManager.GAMServerModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerGAMServerModel;
import se.obmevo.corbit.server.service.util.CorbitServerUtil;

public class ServerGAMServerManager extends AServerManager<GAMServerModel> {

	public ServerGAMServerManager() {
		super(CorbitServerUtil.getManagerThreadGroup(), "GAM Manager");
	}

	/**
	 * Only config and networkCode decide a match, and other fields are ignored. On a match the
	 * stored instance is returned instead of mod, and nothing is saved.
	 */
	public ServerGAMServerModel compareAndSave(ServerGAMServerModel mod) throws SQLException, TransformerException, IOException {
		for (GAMServerModel modT : getDataModels()) {
			if (modT.compare("config", mod) == 0 && modT.compare("networkCode", mod) == 0) {
				return (ServerGAMServerModel) modT;
			}
		}
		// With no match, mod is stored through the base class change with "system" and true, and
		// the result is cast back to the server subtype.
		return (ServerGAMServerModel) change(mod, "system", true);
	}

	/**
	 * Releases the model before the base class handles its removal.
	 */
	@Override
	protected void dataModelRemoved(GAMServerModel data) {
		((ServerGAMServerModel) data).release();
		super.dataModelRemoved(data);
	}

	@Override
	protected String getManagerName() {
		return "GAMServer";
	}

	@Override
	protected List<GAMServerModel> loadFromBackend() throws IOException {
		return CorbitServer.getDBServer().getHandlerCommonResources().getItems(new ServerGAMServerModel(), null, null, true, null);
	}

	@Override
	protected void removeFromBackend(GAMServerModel mod, String strUserVCID)
			throws SQLException, TransformerException, IOException {
		CorbitServer.getDBServer().getHandlerCommonResources().deleteItem(mod.getVCID(), strUserVCID);
	}

	@Override
	protected void saveToBackend(GAMServerModel mod, String strUserVCID)
			throws SQLException, TransformerException, IOException {
		// Saving goes through itemChanged on the common-resources handler.
		CorbitServer.getDBServer().getHandlerCommonResources().itemChanged(mod, strUserVCID);
	}
}
