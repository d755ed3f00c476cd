/*
 * Manages portfolio server models stored in the common-resources handler. Loading passes a new
 * ServerPortfolioServerModel to getItems, and the casts in this class rely on the loaded models
 * being that subtype. compareAndSave returns an existing model that matches on all five connection
 * fields, and otherwise stores the given one through change. A removed model is released before
 * the base class handles the removal, and saves and deletes go through the same shared handler.
 */
package se.obmevo.corbit.server.manager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.portfolio.PortfolioServerModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerPortfolioServerModel;
import se.obmevo.corbit.server.service.util.CorbitServerUtil;

public class ServerPortfolioServerManager extends AServerManager<PortfolioServerModel> {

	public ServerPortfolioServerManager() {
		super(CorbitServerUtil.getManagerThreadGroup(), "Portfolio Manager");
	}

	public ServerPortfolioServerModel compareAndSave(ServerPortfolioServerModel mod)
			throws SQLException, TransformerException, IOException {
		for (PortfolioServerModel modT : getDataModels()) {
			// A match needs host, port, pw-login, token and user all to compare equal. A model
			// differing in any one of them, such as only the token, counts as new and is stored.
			// On a match the stored instance is returned and nothing is saved.
			if (modT.compare("host", mod) == 0 && modT.compare("port", mod) == 0
					&& modT.compare("pw-login", mod) == 0 && modT.compare("token", mod) == 0
					&& modT.compare("user", mod) == 0) {
				return (ServerPortfolioServerModel) modT;
			}
		}
		// With no match, mod is stored through the base class change with "system" and true, and
		// the result is cast back to the server subtype.
		return (ServerPortfolioServerModel) change(mod, "system", true);
	}

	/**
	 * Releases the model before the base class handles its removal.
	 */
	@Override
	protected void dataModelRemoved(PortfolioServerModel data) {
		((ServerPortfolioServerModel) data).release();
		super.dataModelRemoved(data);
	}

	@Override
	protected String getManagerName() {
		return "portfolioServer";
	}

	@Override
	protected List<PortfolioServerModel> loadFromBackend() throws IOException {
		return CorbitServer.getDBServer().getHandlerCommonResources()
				.getItems(new ServerPortfolioServerModel(), null, null, true, null);
	}

	@Override
	protected void removeFromBackend(PortfolioServerModel mod, String strUserVCID)
			throws SQLException, TransformerException, IOException {
		CorbitServer.getDBServer().getHandlerCommonResources().deleteItem(mod.getVCID(), strUserVCID);
	}

	@Override
	protected void saveToBackend(PortfolioServerModel mod, String strUserVCID)
			throws SQLException, TransformerException, IOException {
		CorbitServer.getDBServer().getHandlerCommonResources().itemChanged(mod, strUserVCID);
	}
}
