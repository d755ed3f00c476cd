/*
 * Runs the configured GAM task for the current item, using the server model looked up by the
 * action's GAM server VCID and the source file taken from the item. executeAction wraps the work
 * in ServerActionUtil.preHandling and postHandling, fails with UNKNOWN_ERROR when no server is
 * found, and dispatches on getTask(). Only ADD_CREATIVE_TO_LINE_ITEM does any work, and it is
 * delegated to the server model through taskAddCreativeToLineItem.
 */
package se.obmevo.corbit.server.wc.action;

import java.io.IOException;
import java.text.ParseException;
import java.util.logging.Level;

import javax.mail.MessagingException;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.googleAdManager.GAMServerModel;
import se.obmevo.corbit.common.googleAdManager.GAMTaskAddCreativeToLineItem;
import se.obmevo.corbit.common.wcomponent.action.ActionGAMModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerAction;
import se.obmevo.corbit.server.ServerGAMServerModel;
import se.obmevo.corbit.server.util.ServerActionUtil;
import se.obmevo.util.LogUtil;

public class ServerActionGAM extends ActionGAMModel implements ServerAction {

	private static final long serialVersionUID = 1L;
	
	private GAMServerModel mpropServer;
	
	public GAMServerModel GAMServerProperty()
	{
		return mpropServer;
	}
	
	@Override
	protected void checkModelPropertiesImpl() {
		super.checkModelPropertiesImpl();
	}
	
	protected ServerGAMServerModel createGAMServerModel()
	{
		return new ServerGAMServerModel();
	}
	
	@Override
	public boolean executeAction(HandlingModel handler, ItemQueue iq) throws WorkflowRuntimeException, IOException,
			InterruptedException, ParseException, MessagingException, XPathExpressionException, IllegalArgumentException {
		
		// Looked up before preHandling but checked only inside the try, so postHandling still runs
		// when no server matches.
		ServerGAMServerModel modServer = (ServerGAMServerModel) CorbitServer.getGAMServerManager().getDataWithVCID(getGAMServerVCID());
		boolean fSuccess = true;
		
		FTFile fileSource = null;
		fileSource = getSourceFile(this, handler, iq.getItem());			
		
		try {
			ServerActionUtil.preHandling(this, handler, iq, fileSource);
			
			if(modServer == null) {
				log(Level.SEVERE, "Could not find GAM Server with VCID " + getGAMServerVCID());
				throw new WorkflowRuntimeException(WorkflowRuntimeError.UNKNOWN_ERROR, getGAMServerVCID());
			}
			
			log(Level.FINER, LogUtil.wrapCollapsible("GAM action with task <b>" + getTask() + "</b>", toHTMLString()));
			
			try {
				
				switch (getTask()) {
				case ADD_CREATIVE_TO_LINE_ITEM:
					taskAddCreativeToLineItem(modServer, handler, iq.getItem(), fileSource);
					break;
				// Other task values do nothing, and the action still returns true.
				default:
					break;
				}
				
				if(fSuccess == false) {
					throw new WorkflowRuntimeException(WorkflowRuntimeError.UNKNOWN_ERROR, "");
				}
				
			} catch (WorkflowRuntimeException e) {
				// Workflow errors pass through unchanged; any other exception is logged and
				// wrapped as UNKNOWN_ERROR.
				throw e;
			} catch (Exception e) {
				log(Level.SEVERE, "Unknown error in GAM call", e);
				throw new WorkflowRuntimeException(WorkflowRuntimeError.UNKNOWN_ERROR, e);
			}
		} finally {
			// Runs on success and on every thrown exception, including a failure in preHandling
			// and the missing-server case.
			ServerActionUtil.postHandling(this, handler, iq, fileSource);
		}
		
		modServer = null;
		
		return true;
	}
	
	private void taskAddCreativeToLineItem(ServerGAMServerModel modServer, HandlingModel handler, IItemWrapper item, FTFile fileSource) throws ParseException, WorkflowRuntimeException
	{
		// The task is configured from the action's GAM task setup XML, then the server model
		// performs it with the handler, item, source file and this action.
		GAMTaskAddCreativeToLineItem task = new GAMTaskAddCreativeToLineItem();
		task.setXML(getGAMTaskSetup());
		modServer.doAddCreativeToLineItem(task, handler, item, fileSource, this);
		task = null;
	}
}
