/*
 * Filter contract that evaluates a server handling model with an item queue and returns a string.
 */
package se.obmevo.corbit.server;

import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;

public interface ServerFilter {
	public String filter(ServerHandlingModel handler, ItemQueue iq) throws WorkflowRuntimeException;
}
