/*
 * Asks the shared filter utility about the queued item with this timer filter's settings and
 * returns "pass" when it succeeds and "noPass" otherwise, so a connector is always chosen and no
 * item kind is turned away first.
 */
package se.obmevo.corbit.server.wc.filter;

import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.wcomponent.filter.FilterTimerModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerFilter;
import se.obmevo.corbit.server.ServerHandlingModel;

public class ServerFilterTimer extends FilterTimerModel implements ServerFilter {


	private static final long serialVersionUID = 1L;

	@Override
	public String filter(ServerHandlingModel handler, ItemQueue queue) throws WorkflowRuntimeException
	{
		boolean 			fPass 						= CorbitServer.getFilterUtil().filter(this, handler, queue.getItem(), getTemporaryLogger());
		return fPass ? "pass" : "noPass";
	}

}
