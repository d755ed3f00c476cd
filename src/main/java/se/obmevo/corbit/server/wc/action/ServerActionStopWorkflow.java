/*
 * Stops the workflow the current item runs in by telling the live workflow manager to mark it as
 * not running. It logs the step at FINE level, leaves the item queue untouched and returns true.
 */
package se.obmevo.corbit.server.wc.action;

import java.io.IOException;
import java.text.ParseException;
import java.util.logging.Level;

import javax.mail.MessagingException;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.wcomponent.action.ActionStopWorkflowModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerAction;

public class ServerActionStopWorkflow extends ActionStopWorkflowModel implements ServerAction
{
	/**
	 * Version and id information
	 */
	private static final long serialVersionUID = 1;
	
	@Override
	public boolean executeAction(HandlingModel handler, ItemQueue iq) 
			throws ParseException, MessagingException, IOException, InterruptedException, XPathExpressionException, IllegalArgumentException, WorkflowRuntimeException
	{
		// Disable running workflow
		log(Level.FINE, "Stops workflow");
		// The workflow is identified by the handler's workflow VCID, false clears its running
		// state, and 0L is passed as the third argument.
		CorbitServer.getLiveWorkflowManager().setWorkflowRunning(
			handler.getWorkflowVCID(), 
			false,
			0L);
		
		return true;
	} // ServerActionStopWorkflow.executeAction
} // ServerActionStopWorkflow
