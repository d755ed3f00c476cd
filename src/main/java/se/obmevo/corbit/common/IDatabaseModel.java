package se.obmevo.corbit.common;

/**
 * A model stored in a database table of the server.
 */
public interface IDatabaseModel
{
	int getDatabaseID();
	
	String getName();
}
