/*
 * Supplies the Derby-specific configuration-table settings to ADBConfig by overriding two hooks: a
 * fixed schema version and the statement that creates the key/value table.
 */
package se.obmevo.corbit.server.db.impl.derby;

import java.util.ArrayList;
import java.util.List;

import se.obmevo.corbit.server.db.impl.ADBConfig;
import se.obmevo.corbit.server.service.CorbitDBServerThreadDerby;

public class DerbyConfig extends ADBConfig
{

	/**
	 * Returned as the current schema version.
	 */
	private static final int VERSION = 1;

	public DerbyConfig( CorbitDBServerThreadDerby thrParent )
	{
		super( thrParent );
	}

	@Override
	protected int getCurrentVersion()
	{
		return VERSION;
	}

	@Override
	protected List<String> getCreateTableSQL()
	{
		List<String> lstQuery = new ArrayList<String>();
		// Keys are capped at 128 characters, while values use Derby's LONG VARCHAR for long text;
		// no primary key is declared, so duplicate keys are not blocked here.
		lstQuery.add( new StringBuilder( "CREATE TABLE " ).append( getSchemaAndTable() ).append(
				"(CONFIG_KEY VARCHAR(128)," ).append( " CONFIG_VALUE LONG VARCHAR)" ).toString() );
		return lstQuery;
	}

}
