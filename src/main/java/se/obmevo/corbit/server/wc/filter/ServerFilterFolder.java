/*
 * Routes folder items in a workflow by checking that the queued item is a directory, then its
 * visibility, and only then asking the shared filter utility, whose boolean chooses the "pass" or
 * "noPass" connector. Each test's result is written to the component's temporary logger.
 */
package se.obmevo.corbit.server.wc.filter;

import se.obmevo.IFileItem;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.wcomponent.filter.FilterFolderModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerFilter;
import se.obmevo.corbit.server.ServerHandlingModel;

public class ServerFilterFolder extends FilterFolderModel implements ServerFilter {


	private static final long serialVersionUID = 1L;

	/**
	 * Only directories that are visible, or allowed while invisible items are handled, reach the
	 * configured filter; other file items return null instead of "noPass".
	 */
	@Override
	public String filter(ServerHandlingModel handler, ItemQueue queue) throws WorkflowRuntimeException
	{
		boolean 			fPass 						= false;
		boolean				fPassTmp					= false;
		String				strFinalConnector			= null;
		
		// A null item fails instanceof as well, so it reaches the else branch, which logs its name
		// as null.
		if (queue.getItem() != null && queue.getItem() instanceof IFileItem)
		{
			fPassTmp = ((IFileItem)queue.getItem()).isDirectory();
			getTemporaryLogger().log("Test if folder; result: " + fPassTmp);
			if (fPassTmp)
			{
				// For example, a hidden folder with invisible handling off gives false here, so
				// the filter utility is never called and null is returned.
				fPassTmp = isHandlingInvisible() || !((IFileItem)queue.getItem()).isHidden();
				getTemporaryLogger().log("Invisible test, result: " + fPassTmp);
				if (fPassTmp)
				{
					fPassTmp = CorbitServer.getFilterUtil().filter(this, handler, queue.getItem(), getTemporaryLogger());
					fPass							= fPassTmp;
					strFinalConnector				= fPass ? "pass" : "noPass";
				}
			}			
		}
		else
			getTemporaryLogger().log ( "Folder filter ignores <b>" + (queue.getItem() != null ? queue.getItem().getName() : null) + "</b>");
						
		return strFinalConnector;
	}

}
