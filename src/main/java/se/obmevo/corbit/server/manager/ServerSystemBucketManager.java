/*
 * Manages system buckets, which are key and value models loaded, saved and deleted through the
 * system bucket table handler. Lookups scan the loaded models by key. setSystemBucket either
 * updates the matching bucket or creates a new one, then hands it to the inherited change method
 * with a fixed reason text.
 */
package se.obmevo.corbit.server.manager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.xml.transform.TransformerException;

import se.obmevo.corbit.common.BucketModel;
import se.obmevo.corbit.common.util.ISystemBucketManager;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.service.util.CorbitServerUtil;

public class ServerSystemBucketManager extends AServerManager<BucketModel> implements ISystemBucketManager {
	public ServerSystemBucketManager() {
		super(CorbitServerUtil.getManagerThreadGroup(), "System Bucket Manager");
	}

	@Override
	protected String getManagerName() {
		return "system-bucket";
	}

	/**
	 * Linear scan that returns the first model whose key equals strKey, or null when none does. A
	 * null strKey never matches.
	 */
	public BucketModel getSystemBucketWithKey(String strKey) {
		for(BucketModel mod : getDataModels()) {
			if (mod.getKey().equals(strKey)) {
				return mod;
			}
		}
		return null;
	}

	@Override
	protected List<BucketModel> loadFromBackend() throws IOException {
		return CorbitServer.getDBServer().getHandlerSystemBucket().getItems(null, null, true);
	}

	@Override
	protected void removeFromBackend(BucketModel mod, String strUserVCID) throws SQLException, TransformerException, IOException {
		CorbitServer.getDBServer().getHandlerSystemBucket().deleteItem(mod.getVCID(), strUserVCID);
	}

	@Override
	protected void saveToBackend(BucketModel mod, String strUserVCID) throws SQLException, TransformerException, IOException {
		CorbitServer.getDBServer().getHandlerSystemBucket().saveItem(mod, strUserVCID);
	}

	/**
	 * With no bucket under the key, a new one is built from key and value. setValue then runs in
	 * both cases, so an existing bucket object keeps its identity and only its value changes.
	 */
	public void setSystemBucket(String strKey, String strValue) throws IOException {
		BucketModel mod = getSystemBucketWithKey(strKey);
		if (mod == null) {
			mod = new BucketModel(strKey, strValue);
		}
		mod.setValue(strValue);
		change(mod, "Macro change", true);
		mod = null;
	}

}
