/*
 * Restriction check for a single item: filter returns a boolean for the given handler, item and
 * restriction model, and also receives a temporary logger, while getRestrictionID returns its ID.
 */
package se.obmevo.corbit.server;

import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.FilterRestrictionModel;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.TemporaryLogger;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;

public interface ServerFilterRestriction {
	public boolean filter(HandlingModel handler, IItemWrapper iw, FilterRestrictionModel filter, TemporaryLogger logger) throws WorkflowRuntimeException;
	public String getRestrictionID();
}
