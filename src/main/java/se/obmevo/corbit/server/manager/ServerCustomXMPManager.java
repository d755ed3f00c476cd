/*
 * Keeps the customized XMP field definitions, loading, saving and deleting them through the
 * database's customized-XMP handler. Every model added to this manager is flagged as a custom
 * field before the base class handles the addition.
 */
package se.obmevo.corbit.server.manager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.xmp.XMPModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.service.util.CorbitServerUtil;

public class ServerCustomXMPManager extends AServerManager<XMPModel> {

	public ServerCustomXMPManager() {
		super(CorbitServerUtil.getManagerThreadGroup(), "XMP Manager");
	}

	@Override
	protected void dataModelAdded(XMPModel data) {
		// The flag is set before delegating, so the base class's handling of the addition already
		// sees it.
		data.setCustomField(true);
		super.dataModelAdded(data);
	}

	@Override
	protected String getManagerName() {
		return "custom-xmp";
	}

	@Override
	protected List<XMPModel> loadFromBackend() throws IOException {
		return CorbitServer.getDBServer().getHandlerCustomizedXMP().getItems(null, null, true);
	}

	@Override
	protected void removeFromBackend(XMPModel mod, String strUserVCID)
			throws SQLException, TransformerException, IOException {
		// Deletes by the model's VCID and passes along the acting user's VCID.
		CorbitServer.getDBServer().getHandlerCustomizedXMP().deleteItem(mod.getVCID(), strUserVCID);
	}

	@Override
	protected void saveToBackend(XMPModel mod, String strUserVCID)
			throws SQLException, TransformerException, IOException {
		CorbitServer.getDBServer().getHandlerCustomizedXMP().saveItem(mod, strUserVCID);
	}
}
