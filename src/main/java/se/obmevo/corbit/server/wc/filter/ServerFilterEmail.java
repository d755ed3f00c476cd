/*
 * Routes an email item to the "pass" or "noPass" connector by the shared filter utility's verdict;
 * any other item, or a null item, is only logged and gets null.
 */
package se.obmevo.corbit.server.wc.filter;

import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.wcomponent.filter.FilterEmailModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerFilter;
import se.obmevo.corbit.server.ServerHandlingModel;
import se.obmevo.core.email.LEmailData;

public class ServerFilterEmail extends FilterEmailModel implements ServerFilter {


	private static final long serialVersionUID = 1L;

	@Override
	public String filter(ServerHandlingModel handler, ItemQueue queue) throws WorkflowRuntimeException
	{
		boolean 			fPass 						= false;
		String				strFinalConnector			= null;
		
		if (queue.getItem() != null && queue.getItem() instanceof LEmailData)
		{
			fPass = CorbitServer.getFilterUtil().filter(this, handler, queue.getItem(), getTemporaryLogger()); 
			strFinalConnector		= fPass ? "pass" : "noPass";
		}
		else
			getTemporaryLogger().log ( "Email filter ignores <b>" + (queue.getItem() != null ? queue.getItem().getName() : null) + "</b>");
			
		// Null means no connector is chosen, which happens only for a non-email item.
		return strFinalConnector;
	}

}
