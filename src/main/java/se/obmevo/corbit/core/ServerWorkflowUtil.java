/*
 * Drives a handler's items through a workflow map depth first. It starts from the link whose
 * source is INITIAL, looks up each link's destination component, runs it as a filter or an action
 * on the handler's current objects, and collects connector/item pairs. Each pair is then routed
 * along every link that leaves that component from the same connector, recursing with the handler
 * narrowed to that one item. The handler is mutable state shared by the whole recursion: its
 * object list is reset for each branch and restored afterwards, and it is saved to the database
 * after each component. Action failures become system notifications instead of propagating.
 */
package se.obmevo.corbit.core;

import com.bravea.util.LogUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javafx.collections.ObservableList;

import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.ActionException;
import se.obmevo.corbit.common.ConnectorItemPair;
import se.obmevo.corbit.common.HandlingEvent;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.WorkflowComponentCategoryType;
import se.obmevo.corbit.common.WorkflowMapLinkModel;
import se.obmevo.corbit.common.WorkflowMapModel;
import se.obmevo.corbit.common.notification.ASystemNotification;
import se.obmevo.corbit.common.notification.FTWarning;
import se.obmevo.corbit.core.util.WComponentLogUtil;
import se.obmevo.corbit.service.util.CorbitServerUtil;

public class ServerWorkflowUtil {
	
	public static void actionError(HandlingModel objWorkflow, AWorkflowActionModel action, IItemWrapper objToHandle, String strErrorID) {
	}
	
	/**
	 * Runs one action on one item and returns its connector/item pairs. The list stays empty when
	 * the item is skipped as already handled, when action is null, or when handleObject throws.
	 * Start and end HandlingEvents bracket the call so the handler manager records both.
	 */
	public static List<ConnectorItemPair> executeAction(HandlingModel handler, AWorkflowActionModel action, IItemWrapper item,
			boolean fIgnoreIfAlreadyHandled) {
		List<ConnectorItemPair> lstResult = new ArrayList<>();
		HandlingEvent eventTmp = null;
		
		ASystemNotification notification = null;
		
		try {
			// The skip check runs only when the caller passes true; the caller in this class
			// passes the workflow's tracking-internal-state flag.
			if (fIgnoreIfAlreadyHandled && handler.isHandled(item, action.getVIID())) {
				handler.log(Level.FINER, "Action "+action.getName()+" has already handled object "+item.getObjectID());
			} else if (action != null) {
				eventTmp = new HandlingEvent(item, action.getVIID(), "");
				eventTmp.setType("actionStarts");
				CorbitServer.getHandlerManager().addEvent(handler, eventTmp);
				handler.setCurrentAction(action);
				handler.log(Level.FINER, "Action "+action.getName()+" is invoked on object "+item.getObjectID());
				lstResult = action.handleObject(handler, item);
				eventTmp = new HandlingEvent(item, action.getVIID(), "");
				eventTmp.setType("actionEnds");
				CorbitServer.getHandlerManager().addEvent(handler, eventTmp);
				handler.log(Level.FINER, "Action "+action.getName()+" is done with object "+item.getObjectID());
			}
		} catch (Throwable t) {
			handler.log(Level.SEVERE, "Error while action was handling", t);
			if (eventTmp != null) {
				eventTmp.setSystemError(t.getLocalizedMessage());
			}
			
			// An ActionException keeps its own ID for the notification and is also passed to
			// actionError; anything else is reported under the generic unknownActionError ID.
			if (t instanceof ActionException) {
				notification = new FTWarning(((ActionException) t).getID(), 2, t.getMessage(), item);
				actionError(handler, action, item, ((ActionException) t).getID());
			} else {
				notification = new FTWarning("unknownActionError", 2, t.getMessage(), item);
			}
			notification.setWorkflowVCID(handler.getWorkflowVCID());
			CorbitServerUtil.getServer().addSystemNotification(notification);
			
		}
		eventTmp = null;
		notification = null;
		
		return lstResult;
	}
	
	/**
	 * Entry point: resets the handler's objects to its source object and starts the recursion at
	 * the first link whose source component VIID is the literal INITIAL. If no such link exists,
	 * only the log entry is written.
	 */
	public static void handleObject(HandlingModel handler) {
		handler.setObjectToHandle(handler.getSourceObject());
		
		ObservableList<WorkflowMapLinkModel> links = handler.getWorkflow().getWorkflowMap().getWorkflowLinks();
		WorkflowMapLinkModel linkSourceInitial = null;
		for (WorkflowMapLinkModel link : links) {
			if ("INITIAL".equals(link.getSourceComponentVIID())) {
				linkSourceInitial = link;
				break;
			}
		}
		
		handler.log(Level.FINER, LogUtil.wrapCollapsible("Original handler ("+handler.getUID()+")", handler.getObjectInfoHTML()));
		if (linkSourceInitial != null) { // there are active links from this source
			handleObject(handler, handler.getWorkflow().getWorkflowMap(), linkSourceInitial);
		}
	}
	
	/**
	 * Handles the filters and actions that are linked from the given
	 * workflow link.
	 * 
	 * @param handler
	 *            Handler model that uniquely identifies and associating together an action to be invoked and an object upon which to invoke it.
	 * @param workflowMap
	 *            The Workflow to execute
	 * @param link
	 *            Workflow link represents the connection between workflow
	 *            components.
	 */
	private static void handleObject(HandlingModel handler, WorkflowMapModel workflowMap, WorkflowMapLinkModel link) {
		if (link != null) {
			// Checked on every recursive step, so stopping the workflow cuts off the remaining
			// branches as soon as they try to descend.
			if(((ServerWorkflowModel)handler.getWorkflow()).isRunning() == false) {
				handler.log(Level.WARNING, "Workflow is not in running state, ignores further handling");
				return;
			}
			
			String strDestComponentVIID = link.getDestinationComponentVIID(); // next component to handle object
			WComponentLogUtil logutil = null;
			IWComponentModel compDest = workflowMap.getWorkflowItemWithVIID(strDestComponentVIID);
			IWComponentModel compTmp = null;
			List<ConnectorItemPair> lstOutput = new ArrayList<>();
			if (compDest != null) {
				logutil = new WComponentLogUtil(handler, compDest);
				compDest.setLogUtil(logutil);
				try {
					// Handle filter first:
					if (WorkflowComponentCategoryType.FILTER == compDest.getCategory()) {
						for (IItemWrapper item : handler.getObjectsToHandle()) {
							/**
							 * Filters passes on objects without applying any
							 * action, lstOutput will contain the ConnectorItem
							 * pair for all the objects we feed to the filter,
							 * unless we change the output with the filter.
							 */
							lstOutput.add(new ConnectorItemPair("passon", item));
						}
						
						/*
						 * the output from the filter basically represents the id
						 * of what connector that will be used next. If we have
						 * chosen an id we replace to tell the filter to escape
						 * to a particular universe.
						 */
						String strOutput = ((ServerFilter) compDest).filter(handler);
						// A non-null filter result is inserted at the front, ahead of the passon
						// pairs, which stay in the list. For example, items A and B with result x
						// give x:A, x:B, passon:A, passon:B, and each pair is routed later by its
						// own connector.
						if (strOutput != null) {
							int iIndex = 0;
							for (IItemWrapper item : handler.getObjectsToHandle()) {
								lstOutput.add(iIndex, new ConnectorItemPair(strOutput, item));
								iIndex++;
							}
						}
						strOutput = null;
						handler.log(Level.FINER, "<h5>Filter "+compDest.getName()+" starts");
					} else if (WorkflowComponentCategoryType.ACTION == compDest.getCategory()) {
						handler.log(Level.FINER, "<h5>Action "+compDest.getName()+" starts, "+" has "+handler.getObjectsToHandle().size()+" objects to handle");
						List<ConnectorItemPair> lstTmp;
						// Each item is executed separately and all outputs are concatenated in
						// item order. A component of any other category produces no pairs, so the
						// branch ends here.
						for (IItemWrapper handlingItem : handler.getObjectsToHandle()) {
							lstTmp = executeAction(handler, (AWorkflowActionModel) compDest, handlingItem, handler.getWorkflow().isTrackingInternalState());
							lstOutput.addAll(lstTmp);
							lstTmp = null;
						}
					}
				} finally {
					/*
					 * Cleanup of logutil must be done directly after processing
					 */
					if (logutil != null) {
						// Runs even when filter() throws; that exception still propagates past the
						// rest of this method.
						logutil.cleanup();
					}
					logutil = null;
				}
				
				if (lstOutput.size() > 0) {
					StringBuffer strT = new StringBuffer();
					strT.append("<table class=\"table table-sm table-striped\">").append(
							"<thead><tr><th>Connector</th><th>Item</th><th>Workflow Component</th></tr></thead><tbody>");
					
					// The log table shows only the first matching link for each pair, while the
					// routing below follows every matching link.
					for (ConnectorItemPair pair : lstOutput) {
						compTmp = null;
						for (WorkflowMapLinkModel linkTmp : workflowMap.getWorkflowLinks()) {
							if (strDestComponentVIID.equals(linkTmp.getSourceComponentVIID())
									&& pair.getConnectorID().equals(linkTmp.getSourceConnectorUID())) {
								compTmp = workflowMap.getWorkflowItemWithVIID(linkTmp.getDestinationComponentVIID());
								break;
							}
						}
						strT.append("<tr><td>").append(pair.getConnectorID()).append("</td><td>").append(pair.getItem()).append("</td><td>")
								.append(compTmp == null ? "No further workflow connected" : compTmp)
								.append("</td></tr>");
					}
					strT.append("</tbody></table></div>");
					handler.log(Level.FINER, LogUtil.wrapCollapsible("Continued Events", strT.toString()));
					strT = null;
				}
				
				/*
				 * Save state of changes on objects for handling
				 */
				try {
					// A failed save is only logged; routing continues with the in-memory state.
					CorbitServer.getDBServer().getHandlerHandling().handlerChanged(handler, handler);
				} catch (SQLException e) {
					handler.log(Level.SEVERE, "Could not save handler to backend", e);
				}
				
				// Snapshot of the current objects, taken because each branch below overwrites the
				// handler's list.
				List<IItemWrapper> itemsToHandle = new ArrayList<>();
				itemsToHandle.addAll(handler.getObjectsToHandle());
				for (ConnectorItemPair pair : lstOutput) {
					for (WorkflowMapLinkModel linkTmp : workflowMap.getWorkflowLinks()) {
						if (strDestComponentVIID != null && strDestComponentVIID.equals(linkTmp.getSourceComponentVIID())
								&& pair.getConnectorID().equals(linkTmp.getSourceConnectorUID())) {
							// Each branch sees exactly one item: the list is cleared and refilled
							// with the pair's item before recursing. A pair whose connector has
							// two outgoing links is therefore handled twice.
							handler.resetObjectsToHandle();
							handler.addObjectToHandle(pair.getItem());
							handleObject(handler, workflowMap, linkTmp);
						}
					}
				}
				// Puts back the objects held before branching, so this call returns with the
				// handler's list as it was after processing.
				handler.resetObjectsToHandle();
				handler.getObjectsToHandle().addAll(itemsToHandle);
			} else {
				handler.log(Level.WARNING, "Could not find destination component with VIID "+strDestComponentVIID);
			}
			strDestComponentVIID = null;
			compDest = null;
			compTmp = null;
			lstOutput = null;
		}
	}
	
}
