package se.obmevo.corbit.common;

import se.obmevo.core.IVersionModel;

/**
 * A versioned setup stored in the server's common resources table, told apart by its resource
 * type (e.g. Portfolio, Cargo and Google Ad Manager servers).
 */
public interface ICorbitCommonResource extends IDatabaseModel, IVersionModel
{
	String getResourceType();
}
