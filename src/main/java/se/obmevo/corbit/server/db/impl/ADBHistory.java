/*
 * Names the history table and its generated key column without adding any query methods; an
 * upgrade from any stored version does nothing and reports the current version.
 */
package se.obmevo.corbit.server.db.impl;

import se.obmevo.corbit.server.db.ACorbitDBTable;
import se.obmevo.corbit.server.db.FTStatement;
import se.obmevo.corbit.server.service.ACorbitDBServerThread;

public abstract class ADBHistory extends ACorbitDBTable {

	/**
	 * Constructor
	 * 
	 * @param thrParent Parent database server thread
	 */
	public ADBHistory(ACorbitDBServerThread thrParent) {
		super(thrParent);
	}

	@Override
	public String getTableName() {
		return "CORBIT_HISTORY";
	}

	@Override
	protected String getGeneratedColumn() {
		return "HIST_ID";
	}

	@Override
	protected int updateTableFromVersion(int iVersion, FTStatement statement) {
		return getCurrentVersion();
	}

}
