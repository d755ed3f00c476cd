/*
 * MySQL variant of the database service, paired with a CorbitDBServerThreadMySQL.
 */
package se.obmevo.corbit.server.service;

import se.obmevo.corbit.server.CorbitServer;

public class CorbitDBServerMySQL extends ACorbitDBServer {

	protected CorbitDBServerThreadMySQL createThread() {

		return new CorbitDBServerThreadMySQL(this);
	}

	public String getDBType() {

		return "MySQL";
	}

	public CorbitDBServerThreadMySQL getThread() {

		return (CorbitDBServerThreadMySQL) super.getThread();
	}

	@Override
	public String getSchema() {

		// The schema is read from preferences on each call and not cached here, so a changed
		// preference applies at once.
		return CorbitServer.getPrefManager().getDatabaseSchema();
	}
}
