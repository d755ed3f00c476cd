/*
 * Keeps cargo server models in the database through the DB server's common resources handler,
 * which is used for loading, saving and deleting. compareAndSave avoids duplicates by returning an
 * existing model whose host, port, pw-login and user all compare equal to the given one. Only when
 * no model matches does it save the given model as "system".
 */
package se.obmevo.corbit.server.manager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.cargo.CargoServerModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerCargoServerModel;
import se.obmevo.corbit.server.service.util.CorbitServerUtil;

public class ServerCargoServerManager extends AServerManager<CargoServerModel> {
	public ServerCargoServerManager() {
		super(CorbitServerUtil.getManagerThreadGroup(), "Cargo Server Manager");
	}

	public ServerCargoServerModel compareAndSave(ServerCargoServerModel mod) throws SQLException, TransformerException,
			IOException {
		CargoServerModel modT;
		// The first model for which compare returns 0 on all four keys is returned as it is, and
		// nothing is saved.
		for (Iterator iterator = getDataModels().iterator(); iterator.hasNext();) {
			modT = (CargoServerModel) iterator.next();
			if ((((((0 == modT.compare("host", mod)) && (0 == modT.compare("port", mod)))) && (0 == modT
					.compare("pw-login", mod))) && (0 == modT.compare("user", mod))))
				return (ServerCargoServerModel) modT;
		}

		// When no model matches, the given model is added and saved, with "system" as the user
		// VCID.
		return (ServerCargoServerModel) change(mod, "system", true);
	}

	/**
	 * The removed model is cast to ServerCargoServerModel and released before the base class
	 * handles the removal.
	 */
	@Override
	protected void dataModelRemoved(CargoServerModel data) {
		((ServerCargoServerModel) data).release();
		super.dataModelRemoved(data);
	}

	@Override
	protected String getManagerName() {
		return "cargoServer";
	}

	@Override
	protected List<CargoServerModel> loadFromBackend() throws IOException {
		return CorbitServer.getDBServer().getHandlerCommonResources()
				.getItems(new ServerCargoServerModel(), null, null, true, null);
	}

	@Override
	protected void removeFromBackend(CargoServerModel mod, String strUserVCID) throws SQLException,
			TransformerException, IOException {
		CorbitServer.getDBServer().getHandlerCommonResources().deleteItem(mod.getVCID(), strUserVCID);
	}

	@Override
	protected void saveToBackend(CargoServerModel mod, String strUserVCID) throws SQLException, TransformerException,
			IOException {
		CorbitServer.getDBServer().getHandlerCommonResources().itemChanged(mod, strUserVCID);
	}
}
