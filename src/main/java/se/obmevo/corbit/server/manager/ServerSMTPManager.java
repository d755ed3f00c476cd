/*
 * Keeps the server's in-memory set of SMTP models in step with the database. The inherited manager
 * loads all rows through the SMTP table handler and sends each save or delete to that handler with
 * the acting user's VCID.
 */
package se.obmevo.corbit.server.manager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.ISMTPUtil;
import se.obmevo.corbit.common.SMTPModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.service.util.CorbitServerUtil;

public class ServerSMTPManager extends AServerManager<SMTPModel> implements ISMTPUtil {
	public ServerSMTPManager() {
		super(CorbitServerUtil.getManagerThreadGroup(), "SMTP Manager");
	}

	@Override
	protected String getManagerName() {
		return "smtp";
	}

	@Override
	protected List<SMTPModel> loadFromBackend() throws IOException {
		// No filters are passed, as in the other managers here, so every stored SMTP row is
		// loaded.
		return CorbitServer.getDBServer().getHandlerSMTP().getItems(null, null, true);
	}

	@Override
	protected void removeFromBackend(SMTPModel mod, String strUserVCID) throws SQLException, TransformerException, IOException {
		CorbitServer.getDBServer().getHandlerSMTP().deleteItem(mod.getVCID(), strUserVCID);
	}

	@Override
	protected void saveToBackend(SMTPModel mod, String strUserVCID) throws SQLException, TransformerException, IOException {
		CorbitServer.getDBServer().getHandlerSMTP().saveItem(mod, strUserVCID);
	}

}
