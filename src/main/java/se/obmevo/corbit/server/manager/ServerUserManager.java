/*
 * Holds the user models, loading every user row from the user table handler and saving or deleting
 * through it with the acting user's VCID. It also finds a loaded user by login and password.
 */
package se.obmevo.corbit.server.manager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.CorbitUserModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.service.util.CorbitServerUtil;

public class ServerUserManager extends AServerManager<CorbitUserModel> {
	public ServerUserManager() {
		super(CorbitServerUtil.getManagerThreadGroup(), "User Manager");
	}

	@Override
	protected String getManagerName() {
		return "user";
	}

	@Override
	protected List<CorbitUserModel> loadFromBackend() throws IOException {
		return CorbitServer.getDBServer().getHandlerUser().getItems(null, null, true);
	}

	@Override
	protected void removeFromBackend(CorbitUserModel mod, String strUserVCID) throws SQLException, TransformerException, IOException {
		CorbitServer.getDBServer().getHandlerUser().deleteItem(mod.getVCID(), strUserVCID);
	}

	@Override
	protected void saveToBackend(CorbitUserModel mod, String strUserVCID) throws SQLException, TransformerException, IOException {
		CorbitServer.getDBServer().getHandlerUser().saveItem(mod, strUserVCID);
	}

	/**
	 * Returns the first loaded user whose login and password both equal the arguments exactly,
	 * with case counting, or null if none match.
	 */
	public CorbitUserModel getUser(String strLogin, String strPassword) {
		for(CorbitUserModel mod : getDataModels()) {
			if (mod.getLogin().equals(strLogin) &&
				mod.getPassword().equals(strPassword)) {
				return mod;
			}
		}
		return null;
	}

}
