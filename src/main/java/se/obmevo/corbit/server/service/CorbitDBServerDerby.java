/*
 * Derby variant of the database service: a fixed schema name, plus a CorbitDBServerThreadDerby
 * whose shared Derby resources it exposes.
 */
package se.obmevo.corbit.server.service;

import se.obmevo.corbit.server.db.impl.derby.DerbyCommonResources;

public class CorbitDBServerDerby extends ACorbitDBServer {

	private static final String SCHEMA = "CORBIT";

	protected CorbitDBServerThreadDerby createThread() {

		return new CorbitDBServerThreadDerby(this);
	}

	public String getDBType() {

		return "Derby";
	}

	public DerbyCommonResources getHandlerCommonResources() {

		return getThread().getHandlerCommonResources();
	}

	public String getSchema() {

		return SCHEMA;
	}

	/**
	 * The cast holds because createThread only builds CorbitDBServerThreadDerby.
	 */
	public CorbitDBServerThreadDerby getThread() {

		return (CorbitDBServerThreadDerby) super.getThread();
	}
}
