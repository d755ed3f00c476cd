/*
 * Drives a handling through a workflow map. startHandle puts a queue at the front of the handler's
 * queues, holding the pair for the map's INITIAL link. handleNext then takes the next pair from
 * the next queue, resolves the component at the far end of that pair's link and runs it as an
 * action or a filter. Actions and filters push their outgoing connector pairs back onto the same
 * queue and drop the pair they started from, so each queue works as a to-do list of links still to
 * follow. Failures go through handleError, which gathers matching error connectors into a separate
 * error queue, runs it first and then continues, stops or suspends the handling by the combined
 * error mode.
 */
package se.obmevo.corbit.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;

import se.obmevo.IItemWrapper;
import se.obmevo.LThread;
import se.obmevo.RestrictionTimeUnit;
import se.obmevo.bucket.BucketString;
import se.obmevo.corbit.common.AHandler;
import se.obmevo.corbit.common.ComponentConnectorPair;
import se.obmevo.corbit.common.ErrorMode;
import se.obmevo.corbit.common.HandlingAbruptedReason;
import se.obmevo.corbit.common.HandlingEvent;
import se.obmevo.corbit.common.HandlingEventType;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.HandlingStatus;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.StationRunningState;
import se.obmevo.corbit.common.TemporaryLogger;
import se.obmevo.corbit.common.TemporaryULLogger;
import se.obmevo.corbit.common.WorkflowComponentIDModel;
import se.obmevo.corbit.common.WorkflowMapLinkModel;
import se.obmevo.corbit.common.WorkflowMapModel;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.util.CorbitWorkflowMapUtil;
import se.obmevo.corbit.server.util.LogLogger;
import se.obmevo.corbit.server.util.ServerActionUtil;
import se.obmevo.corbit.server.util.WComponentLogUtil;
import se.obmevo.core.LUtil;
import se.obmevo.util.StringUtil;

/**
 * All members are static; the handler passed in carries the queues, status, buckets and events
 * shared between the calls.
 */
public class WorkflowNavigator {

	/**
	 * Runs one action. On success the handled pair is removed only if the action returned true,
	 * and that result also decides whether the "passon" pair is queued. On failure the error
	 * handling decides whether to continue: with continue the pair is removed and "passon" is
	 * queued, with stop or suspend the pair stays in the queue.
	 */
	private static void doAction(ServerHandlingModel handler, ItemQueue queue, ComponentConnectorPair ccpCurrent, IWComponentModel wcmp) {
		LogLogger                    logger = null;
		long                         lStart = System.currentTimeMillis();
		long                         lEnd   = 0L;
		// Holds at most the passon pair, which is queued in the finally block.
		List<AHandler>               lstCCP = new ArrayList<>();
		boolean                      fContinue = true;
		boolean                      fDelete   = false;
		int                          iQueueIndex = 0;
		// Size before the action runs; the action may add its own pairs, and the difference later
		// decides where passon is inserted.
		int                          iHandlerCount = queue.subHandlers().size();
		TemporaryLogger              loggerTemp = null;
		
		// Uses the component's log utility when handleNext has set one, otherwise logs through the
		// handler.
		logger = wcmp.getLogUtil() == null ? new LogLogger(handler) : new LogLogger(wcmp.getLogUtil().getLogger()); 
		handler.addHandlingEvent(new HandlingEvent(System.currentTimeMillis(), handler.getSourceObject(), HandlingEventType.ACTION_START, wcmp.getVCID(), wcmp.getName(), null));
		// Saved so the finally block can put the component's temporary logger back, whatever the
		// action did with it.
		loggerTemp = wcmp.getTemporaryLogger();
		
		try {
			logger.log(Level.FINE, new StringBuilder("Action <b>").append(wcmp.getName()).append("</b> starts with ").append(queue.getItem().getName()).toString());
			fContinue = ((ServerAction)wcmp).executeAction(handler, queue);
			handler.setActionCount(handler.getActionCount() + 1);
			// A false return from the action means no passon pair is queued and the handled pair
			// stays in the queue.
			fDelete = fContinue;
			logger.log(Level.FINE, new StringBuilder("Action  <b>").append(wcmp.getName()).append("</b> ends").toString());
			handler.addHandlingEvent(new HandlingEvent(System.currentTimeMillis(), handler.getSourceObject(), HandlingEventType.ACTION_END, wcmp.getVCID(), wcmp.getName(), null));
		} catch (WorkflowRuntimeException e) {
			logger.log(Level.WARNING, new StringBuilder("Action  <b>").append(wcmp.getName()).append("</b> ends with workflow runtime exception '").append(e.getClass().getName()).append("'").toString(), e);
			handler.addHandlingEvent(new HandlingEvent(System.currentTimeMillis(), handler.getSourceObject(), HandlingEventType.ACTION_FAILED, wcmp.getVCID(), e.getRuntimeError().getID(), e.getMessage()));
			handler.log(Level.WARNING, new StringBuilder("Error (1) while performing action ").append(wcmp.getName()).append(": ").append(e == null ? "-"  : e.getRuntimeError().name()).toString(), e);
			// handleError may run the error queue and may stop or suspend the handler before it
			// returns; only CONTINUE lets this pair be consumed and passon follow.
			fContinue = handleError(handler, wcmp, queue.getItem(), e.getRuntimeError(), e.getMessage(), queue, ccpCurrent, null) == ErrorMode.CONTINUE;
			fDelete = fContinue;
			handler.log(Level.FINE, new StringBuilder("Error is handled, continue? ").append(fContinue).toString());
		} catch (Exception e) {
			logger.log(Level.WARNING, new StringBuilder("Action  <b>").append(wcmp.getName()).append("</b> ends with unknon exception").toString(), e);
			handler.addHandlingEvent(new HandlingEvent(System.currentTimeMillis(), handler.getSourceObject(), HandlingEventType.ACTION_FAILED, wcmp.getVCID(), WorkflowRuntimeError.UNKNOWN_ERROR.getID(), e.getMessage()));
			handler.log(Level.WARNING, new StringBuilder("Error (2) while performing action ").append(wcmp.getName()).toString(), e);
			fContinue = handleError(handler, wcmp, queue.getItem(), WorkflowRuntimeError.UNKNOWN_ERROR, e.getMessage(), queue, ccpCurrent, null) == ErrorMode.CONTINUE;
			fDelete = fContinue;
		} finally {
			wcmp.setTemporaryLogger(loggerTemp);
			// Passon is queued only when the component defines a connector with that UID and the
			// handling goes on.
			if (fContinue && wcmp.getConnectorOutputUIDs().contains("passon")) {
				lstCCP.add(new ComponentConnectorPair(wcmp.getVIID(), "passon", wcmp.getName(), findConnectorEndComponentName(handler, queue.getWorkflowMapSub(), wcmp.getVIID(), "passon")));
			}
			lEnd = System.currentTimeMillis();
			try {
				if (!lstCCP.isEmpty()) {
					// The index equals the number of entries added during the run: with 3 entries
					// before the action and 5 after, passon is inserted at index 2.
					iQueueIndex = queue.subHandlers().size() - iHandlerCount;
					queue.insertSubHandlers(iQueueIndex, lstCCP);
				}
				// Removing only after the insert means removeHandled does not see an empty queue
				// while passon is still to come, so no queue-done step runs early.
				if (fDelete && queue != null && ccpCurrent != null) {
					removeHandled(handler, queue, ccpCurrent);
				}
				
				// Clears any temporary logger on the handler before the timing line is written.
				handler.setTemporaryLogger(null);
				handler.log(Level.FINER, new StringBuilder(queue.isErrorHandler() ? "[Error handling] " : "").append("Action <b>").append(wcmp.getName()).append("</b> [").append(lEnd - lStart).append(" ms]").toString());
			} catch (Exception e) {
				handler.log(Level.SEVERE, "Unknown and unhandled error in action execution", e);
			}
		}
		
		logger  = null;
		lstCCP  = null;
	}

	/**
	 * Runs one filter. The output connector pair, when there is one, goes to the front ahead of
	 * "passon". The handled pair is removed whenever the filter returned without throwing, and
	 * on failure when the error handling continues.
	 */
	private static void doFilter(ServerHandlingModel handler, ItemQueue queue, ComponentConnectorPair ccpCurrent, IWComponentModel wcmp) {
		// Collects the filter's own log lines; its error and warning flags later choose the level
		// of the summary line.
		TemporaryULLogger      logger = new TemporaryULLogger();
		TemporaryLogger        loggerTemp = wcmp.getTemporaryLogger();
		String                 strOutput  = null;
        long                   lStart = System.currentTimeMillis();
		long                   lEnd   = 0L;
		Level                  levelLog = null;
		List<AHandler>         lstQueue = new ArrayList<>();
		boolean                fContinue = true;
		boolean                fDelete   = false;
		
		handler.addHandlingEvent(new HandlingEvent(System.currentTimeMillis(), handler.getSourceObject(), HandlingEventType.FILTER_START, wcmp.getVCID(), wcmp.getName(), null));
		// Handler and component both get the collector for the run; the finally block resets both.
		handler.setTemporaryLogger(logger);
		try {
			handler.log(
					Level.INFO,
					LUtil.logWrapCollapsible(
							new StringBuilder("Filter  <b>").append(wcmp.getName()).append("</b> starts").toString(), 
							LUtil.logWrapCollapsible("Initial Buckets", LUtil.mapToHTMLTable(handler.strongBucketReadOnly()))
							)
					);
			logger.log(new StringBuilder("Filter  <b>").append(wcmp.getName()).append("</b> starts").toString());
			wcmp.setTemporaryLogger(logger);
			// The returned string names the output connector to follow; null adds no output pair.
			strOutput = ((ServerFilter)wcmp).filter(handler, queue);
			// Any normal return consumes the pair, even when the output is null.
			fDelete = true;
			handler.addHandlingEvent(new HandlingEvent(System.currentTimeMillis(), handler.getSourceObject(), HandlingEventType.FILTER_END, wcmp.getVCID(), wcmp.getName(), null));
		} catch (WorkflowRuntimeException e) {
			handler.addHandlingEvent(new HandlingEvent(System.currentTimeMillis(), handler.getSourceObject(), HandlingEventType.FILTER_FAILED, wcmp.getVCID(), wcmp.getName(), e.getRuntimeError().getID()));
			fContinue = handleError(handler, wcmp, queue.getItem(), e.getRuntimeError(), e.getMessage(), queue, ccpCurrent, logger) == ErrorMode.CONTINUE;
			fDelete = fContinue;
		} catch (Exception e) {
			handler.addHandlingEvent(new HandlingEvent(System.currentTimeMillis(), handler.getSourceObject(), HandlingEventType.FILTER_FAILED, wcmp.getVCID(), wcmp.getName(), WorkflowRuntimeError.UNKNOWN_ERROR.getID()));
			fContinue = handleError(handler, wcmp, queue.getItem(), WorkflowRuntimeError.UNKNOWN_ERROR, e.getMessage(), queue, ccpCurrent, logger) == ErrorMode.CONTINUE;
			fDelete = fContinue;
		} finally {
			wcmp.setTemporaryLogger(loggerTemp);
			if (fContinue) {
				lstQueue.add(0, new ComponentConnectorPair(wcmp.getVIID(), "passon", wcmp.getName(), findConnectorEndComponentName(handler, queue.getWorkflowMapSub(), wcmp.getVIID(), "passon")));
			}
			logger.log(new StringBuilder("Filter  <b>").append(wcmp == null ? "-null-" : wcmp.getName()).append("</b> ends").toString());
			lEnd = System.currentTimeMillis();
			if (logger.hasError()) {
				levelLog = Level.SEVERE;
			} else if (logger.hasWarning()) {
				levelLog = Level.WARNING;
			} else {
				levelLog = Level.FINER;
			}
			// Added at index 0 after passon, so the output pair ends up first: for the output
			// "pass" the list becomes [pass, passon] before addSubHandlers adds it to the queue.
			if (strOutput != null) {
				lstQueue.add(0, new ComponentConnectorPair(wcmp.getVIID(), strOutput, wcmp.getName(), findConnectorEndComponentName(handler, queue.getWorkflowMapSub(), wcmp.getVIID(), strOutput)));
			}
			queue.addSubHandlers(lstQueue);
			// Adding before removing keeps removeHandled from seeing an empty queue while new
			// pairs follow.
			if (fDelete && queue != null && ccpCurrent != null) {
				removeHandled(handler, queue, ccpCurrent);
			}

			handler.setTemporaryLogger(null);
			// The summary marks the filter as passed only for the output "pass"; any other output
			// or null shows no pass.
			handler.log(
					levelLog,
					LUtil.logWrapCollapsible(
							new StringBuilder(queue.isErrorHandler() ? "[Error handling] " : "").append("Filter <b>").append(wcmp.getName()).append("</b> ").append(strOutput != null && strOutput.equals("pass") ? "<span class=\"text-success\">Pass</span>" : "<span class=\"text-danger\">No pass</span>").append(" [").append(lEnd - lStart).append(" ms] ").toString(),
							new StringBuilder(LUtil.logWrapCollapsible("Buckets", LUtil.mapToHTMLTable(handler.strongBucketReadOnly()))).append(LUtil.logWrapCollapsible("Internal log", logger.getLog())).toString()
							)
					);
		}
		
		logger    = null;
		strOutput = null;
		lstQueue  = null;
	}
	
	/**
	 * Builds the display label "[category] name" of the component a connector leads to. Returns
	 * null when handler or strVIID is null, when no link leaves that connector, or when no
	 * component ID matches the link's destination. The first matching link is used, but the ID
	 * loop has no break, so the last matching entry wins.
	 */
	public static String findConnectorEndComponentName(HandlingModel handler, WorkflowMapModel map, String strVIID, String strConnectorID) {
		WorkflowMapLinkModel      link = null;
		IWComponentModel          mod  = null;
		
		if (handler != null && strVIID != null) {
			for (WorkflowMapLinkModel linkTmp : map.getWorkflowLinks()) {
				if (linkTmp.getSourceComponentVIID().equals(strVIID) && linkTmp.getSourceConnectorUID().equals(strConnectorID)) {
					link = linkTmp;
					break;
				}
			}
		}		
		if (link != null) {
			for (WorkflowComponentIDModel wcid : map.getWorkflowItemIDs()) {
				if (wcid.getVIID().equals(link.getDestinationComponentVIID())) {
					mod = CorbitServer.getWComponentManager().getModelWithVCID(wcid.getVCID()); 
				}
			}
		}

		return mod == null ? null : new StringBuilder("[").append(mod.getCategory().getCategory()).append("] ").append(mod.getName()).toString();
	}
	
	/**
	 * Returns the first link whose source VIID is the literal INITIAL, which startHandle uses as
	 * the entry point; null for a null handler or when the map has none.
	 */
	private static WorkflowMapLinkModel findInitialLink(HandlingModel handler, WorkflowMapModel map) {
		if (handler != null) {
			for (WorkflowMapLinkModel link : map.getWorkflowLinks()) {
				if ("INITIAL".equals(link.getSourceComponentVIID())) {
					return link;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Resolves a link's destination among the map's components; a null link yields null, which
	 * handleNext treats as the end of an execution line.
	 */
	private static IWComponentModel findLinkEndComponent(HandlingModel handler, WorkflowMapModel map, WorkflowMapLinkModel link) {
		if (link != null) {
			for (IWComponentModel cmp : CorbitWorkflowMapUtil.getMapComponents(map, null)) {
				if (cmp.getVIID().equals(link.getDestinationComponentVIID())) {
					return cmp;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Error connectors have the UID "<component VIID>#<error ID>", and a null component gives the
	 * global form "#<error ID>": VIID c7 and error ID E give "c7#E", the global one "#E". Matching
	 * is on the connector UID alone, not on the source VIID.
	 */
	private static WorkflowMapLinkModel findLinkForError(HandlingModel handler, WorkflowMapModel map, IWComponentModel wcmp, WorkflowRuntimeError error) {
		for (WorkflowMapLinkModel link : map.getWorkflowLinks()) {
			if (link.getSourceConnectorUID().equals(new StringBuilder(wcmp == null ? "" : wcmp.getVIID()).append("#").append(error.getID()).toString())) {
				return link;
			}
		}
		return null;
	}

	/**
	 * Returns null when no listed component has the link's source VIID; handleErrorForConnector
	 * then labels the pair as source or global error.
	 */
	private static IWComponentModel findLinkStartComponent(HandlingModel handler, WorkflowMapModel map, WorkflowMapLinkModel link) {
		if (link != null) {
			for (IWComponentModel cmp : CorbitWorkflowMapUtil.getMapComponents(map, null)) {
				if (cmp.getVIID().equals(link.getSourceComponentVIID())) {
					return cmp;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Both the source VIID and the connector ID of the pair must match; null handler or pair gives
	 * null.
	 */
	private static WorkflowMapLinkModel findLinkWithConnector(HandlingModel handler, WorkflowMapModel map, ComponentConnectorPair cmpconn) {
		if (handler != null && cmpconn != null) {
			for (WorkflowMapLinkModel link : map.getWorkflowLinks()) {
				if (link.getSourceComponentVIID().equals(cmpconn.getComponentVIID()) && link.getSourceConnectorUID().equals(cmpconn.getConnectorID())) {
					return link;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Assumes the component's log utility is a WComponentLogUtil, as handleNext sets; a null
	 * component or missing utility yields null.
	 */
	public static String getLogMiddle(IWComponentModel wcmp) {
		return wcmp != null && wcmp.getLogUtil() != null ? ((WComponentLogUtil)wcmp.getLogUtil()).getLogMiddlePath() : null; 
	}
	
	/**
	 * Builds an error queue for the failed item and lets each matching error connector add its
	 * pair to it and contribute a mode. It runs that queue ahead of all others when it got a pair,
	 * then applies the combined mode and returns it. An error raised while an error queue runs is
	 * not handled again and counts as CONTINUE, so error handling never nests.
	 */
	public static ErrorMode handleError(ServerHandlingModel handler, IWComponentModel wcmp, IItemWrapper item, WorkflowRuntimeError error, String strError, ItemQueue queue, ComponentConnectorPair ccpCurrent, TemporaryLogger logger) {
		ErrorMode       err   = null;
		ErrorMode       errT  = null;
		ItemQueue       queueError = null;
		List<ItemQueue> lstCurrentQueues = new ArrayList<>();
		boolean         fResetFirstError = false;
		
		if (queue != null && queue.isErrorHandler()) {
			handler.log(Level.WARNING, "Error while in error handling, this error is silently ignored");
			return ErrorMode.CONTINUE;
		}
		
		// Snapshot of the regular queues taken before the error queue is added, so STOP later
		// removes these and leaves the error queue.
		for (ItemQueue iq : handler.getAllQueue()) {
			if (iq.isErrorHandler()) {
				continue;
			}
			lstCurrentQueues.add(iq);
		}
		
		// Without a queue the passed item and the workflow's main map are used instead.
		queueError = new ItemQueue(queue == null ? item : queue.getItem(), new StringBuilder("Error handling - ").append(error.getID()).toString(), null, getLogMiddle(wcmp));
		queueError.setWorkflowMap(queue == null ? handler.getWorkflow().getWorkflowSetupModel().getWorkflowMap() : queue.getWorkflowMapSub());
		handler.markError(strError);
		
		handler.log(Level.FINER, new StringBuilder("Error handling for error '").append(error.getID()).append("' starts").toString());
		// Checks run in order: the component's connectors for the specific error, FIRST_ERROR,
		// AFTER_X_SUSPENSIONS and ALL, then the same on the global connectors. Each match appends
		// a pair, so the error queue follows them in this order. A failing check is logged and
		// skipped without affecting the others.
		try {
			err = joinErrorMode(err, handleErrorForConnector(handler, wcmp, error, queueError, logger)); 
		} catch (XPathExpressionException | IllegalArgumentException | IOException e) {
			handler.log(Level.SEVERE, "Could not check error on component", e);
		} 
		try {
			// A non-null mode means the first-error connector fired, which arms its reset window
			// below.
			errT = handleErrorForConnector(handler, wcmp, WorkflowRuntimeError.FIRST_ERROR, queueError, logger);
			err = joinErrorMode(err, errT); 
			fResetFirstError = fResetFirstError || errT != null; 
		} catch (XPathExpressionException | IllegalArgumentException | IOException e) {
			handler.log(Level.SEVERE, "Could not check error for 'FIRST ERROR' on component", e);
		} 
		try {
			err = joinErrorMode(err, handleErrorForConnector(handler, wcmp, WorkflowRuntimeError.AFTER_X_SUSPENSIONS, queueError, logger)); 
		} catch (XPathExpressionException | IllegalArgumentException | IOException e) {
			handler.log(Level.SEVERE, "Could not check error for 'AFTER x SUSPENSIONS' on component", e);
		} 
		try {
			err = joinErrorMode(err, handleErrorForConnector(handler, wcmp, WorkflowRuntimeError.ALL, queueError, logger)); 
		} catch (XPathExpressionException | IllegalArgumentException | IOException e) {
			handler.log(Level.SEVERE, "Could not check error for 'ALL' on component", e);
		} 
		try {
			err = joinErrorMode(err, handleErrorForConnector(handler, null, error, queueError, logger)); 
		} catch (XPathExpressionException | IllegalArgumentException | IOException e) {
			handler.log(Level.SEVERE, "Could not check error on global", e);
		} 
		try {
			errT = handleErrorForConnector(handler, null, WorkflowRuntimeError.FIRST_ERROR, queueError, logger); 
			err = joinErrorMode(err, errT); 
			fResetFirstError = fResetFirstError || errT != null; 
		} catch (XPathExpressionException | IllegalArgumentException | IOException e) {
			handler.log(Level.SEVERE, "Could not check error for 'FIRST ERROR' on global", e);
		} 
		// Set only after both first-error checks, so the global check still sees the earlier reset
		// time, and the component and global first-error connectors can both fire on the same
		// error.
		if (fResetFirstError) {
			if (logger != null) {
				logger.log(Level.FINER, "Sets reset error time in handler");
			}
			handler.setResetErrorTime(System.currentTimeMillis());
		}
		try {
			err = joinErrorMode(err, handleErrorForConnector(handler, null, WorkflowRuntimeError.AFTER_X_SUSPENSIONS, queueError, logger)); 
		} catch (XPathExpressionException | IllegalArgumentException | IOException e) {
			handler.log(Level.SEVERE, "Could not check error for 'AFTER x SUSPENSIONS' on global", e);
		} 
		try {
			err = joinErrorMode(err, handleErrorForConnector(handler, null, WorkflowRuntimeError.ALL, queueError, logger)); 
		} catch (XPathExpressionException | IllegalArgumentException | IOException e) {
			handler.log(Level.SEVERE, "Could not check error for 'ALL' on global", e);
		} 
		err = joinErrorMode(err, queueError.getErrorMode()); 
		
		// A temporary handler is always stopped, whatever the connectors set up.
		if (handler.isHandlerTemporary()) {
			handler.log(Level.FINE, "Error was in temporary handler, handler will be removed");
			err = ErrorMode.STOP;
		}
		
		// With no matching connector and no mode on the queue, the default is SUSPEND.
		if (err == null) {
			handler.log(Level.FINE, "No error mode, will use suspension");
			err = ErrorMode.SUSPEND;
		}
		
		if (err != null && (queueError.getErrorMode() == null || err != queueError.getErrorMode())) {
			handler.log(Level.FINE, new StringBuilder("Sets error mode: <b>").append(err.getValue()).append("</b>").toString());
			queueError.setErrorMode(err);
		}
		
		// Only an error queue that got a pair is queued; handleNext drives it now, before the mode
		// below is applied.
		if (queueError.subHandlers().size() > 0) {
			handler.addHandlingEvent(new HandlingEvent(System.currentTimeMillis(), handler.getSourceObject(), HandlingEventType.ERROR_START, wcmp.getVCID(), "", error.getID()));
			handler.addHandlingQueue(0, queueError);
			handleNext(handler);
		}

		switch (err) {
		case CONTINUE:
			handler.log(Level.FINER, new StringBuilder("Error mode is <i>").append(err.getValue()).append("</i>, continues all handling, error handling included").toString());
			break;
		case STOP:
			handler.log(Level.FINER, new StringBuilder("Error mode is <i>").append(err.getValue()).append("</i>, removes all regular handling and finish error handling").toString());
			// Removes only the regular queues seen on entry.
			handler.removeHandlingQueues(lstCurrentQueues);
			break;
		case SUSPEND:
			handler.log(Level.FINER, new StringBuilder("Error mode is <i>").append(err.getValue()).append("</i>, stops all current handling").toString());
			CorbitServer.getHandlerManager().suspendHandler(handler, wcmp, error, strError);
			break;
		}
		
		queueError = null;
		
		return err;
	}
	
	/**
	 * Checks one error connector of a component, or of the global map when wcmp is null. When its
	 * link exists, its connector element in the layout XML is active and its setup condition
	 * holds, it appends the pair for that link to the error queue and returns the setup's
	 * post-error mode; otherwise it returns null.
	 */
	private static ErrorMode handleErrorForConnector(HandlingModel handler, IWComponentModel wcmp, WorkflowRuntimeError error, ItemQueue queue, TemporaryLogger logger) throws XPathExpressionException, IllegalArgumentException, IOException {
		WorkflowMapLinkModel  link = null;
		Element               elT  = null;
		Element               elSetup  = null;
		Element               elMapRoot = LUtil.string2Element(queue.getWorkflowMapSub().getWorkflowMapLayoutXML());
		ErrorMode             err  = null;
		boolean               fActive = false;
		IWComponentModel      wcmpStart = null;
		String                strEndName = null;
		
		link = findLinkForError(handler, queue.getWorkflowMapSub(), wcmp, error);
		if (link != null) {
			elT = (Element)StringUtil.getXPathResult(elMapRoot, new StringBuilder("//connector[@uid='").append(wcmp == null ? "" : wcmp.getVIID()).append("#").append(error.getID()).append("']").toString(), null, XPathConstants.NODE);
			if (elT != null) {
				fActive = "true".equals(elT.getAttribute("active"));
				if (!fActive) { 
					if (logger != null) {
						logger.log(
								Level.FINER, 
								new StringBuilder("Error handling for ").append(error.getID())
								.append(" in ")
								.append(wcmp == null ? "global error handling" : new StringBuilder("component ").append(wcmp.getName()).toString())
								.append(" is not active")
								.toString()
						);
					}
				} else {
					elSetup = (Element)StringUtil.getXPathResult(elT, "./setup", null, XPathConstants.NODE);
					if (error == WorkflowRuntimeError.FIRST_ERROR) {
						// Reset window in ms: resetAfter times the unit's multiplier when reset is
						// "true", else -1, meaning no reset; resetAfter 1.5 with a multiplier of
						// 60000 gives 90000.
						long lResetTime = (long) (elSetup != null && "true".equals(elSetup.getAttribute("reset")) ? Double.parseDouble(elSetup.getAttribute("resetAfter")) * RestrictionTimeUnit.getUnit(elSetup.getAttribute("resetAfterUnit")).milliSecondMultplier() : -1);
						// With no recorded reset time (0 or less) the connector fires. With reset
						// time T and a 90000 window, errors before T+90000 return null and later
						// ones fire again; with no reset (-1) they never fire again.
						if (handler.getResetErrorTime() > 0 && (lResetTime < 0 || handler.getResetErrorTime() + lResetTime > System.currentTimeMillis())) {
							if (logger != null) {
								logger.log(
										Level.FINER, 
										new StringBuilder("First error has occured")
										.append(lResetTime > 0 ? new StringBuilder(" and next reset is set to ").append(LUtil.getTime(lResetTime + handler.getResetErrorTime(), "yyyy-MM-dd HH:mm:ss")).toString() : "")
										.append(", this error is not further investigated")
										.toString()
								);
							}
							return null;
						}
					} else if (error == WorkflowRuntimeError.AFTER_X_SUSPENSIONS && elSetup != null && handler.getSuspensionCount() != Integer.parseInt(elSetup.getAttribute("unhandledCount"))) {
						if (logger != null) {
							logger.log(
									Level.FINER, 
									new StringBuilder("There has not been ").append(elSetup.getAttribute("unhandledCount")).append(" suspensions, this error is not further investigated").toString()
							);
						}
						return null;
					}
					// A missing setup element is parsed as an empty mode string.
					err = ErrorMode.parse(elSetup == null ? "" : elSetup.getAttribute("postErrorMode"));
					wcmpStart = findLinkStartComponent(handler, queue.getWorkflowMapSub(), link);
					strEndName = findConnectorEndComponentName(handler, queue.getWorkflowMapSub(), 
																link.getSourceComponentVIID(), 
																link.getSourceConnectorUID());
					// The pair starts at the error connector itself, so handleNext follows its
					// link to the component that handles the error.
					queue.addSubHandler(new ComponentConnectorPair(
														link.getSourceComponentVIID(), 
														link.getSourceConnectorUID(), 
														wcmpStart == null ? "Source or Global error" : wcmpStart.getName(), 
														strEndName));
				}
			}
		}
		
		link = null;
		elT = null;
		strEndName = null;
		
		return err;
	}
	
	/**
	 * handleNext re-suspends at the first regular queue while the status is still SUSPENDED, so a
	 * resumed handler goes on only once that status has changed.
	 */
	public static void handleFromSuspension(ServerHandlingModel handlerS) {
		handleNext(handlerS);
	}
	
	/**
	 * Processes one pair, then calls itself for the next, so a whole handling runs in one call
	 * chain with one nested call per step. The chain ends when no pair is left, when the status
	 * reports stopped, when the handler suspends or when the workflow leaves its running state.
	 */
	public static void handleNext(ServerHandlingModel handlerS) {
		ServerHandlingModel     handler = CorbitServer.getHandlerManager().getItemFromCache(handlerS);
		ItemQueue               queue = null;
		ComponentConnectorPair  ccp   = null;
		IWComponentModel        wcmp  = null;
		WComponentLogUtil       logutil = null;
		
		try {
			// The short pause checks for interruption; an interrupt ends this handling and returns
			// without closing the handler.
			if(Thread.currentThread() instanceof LThread) {
				((LThread)Thread.currentThread()).sleepAndCheck(4);
			} else {
				Thread.sleep(4);
			}
		} catch (InterruptedException e1) {
			if (handler != null && handler.getWorkflow() != null) {
				handler.getWorkflow().log(Level.WARNING, "Handler was stopped, ignores further handling");
			}
			return;
		}
		
		if (handler.getStatus().isHandlingStopped()) {
			CorbitServer.getHandlerManager().closeHandler(handler, null, false);
			return;
		}
		
		if (handler.getWorkflow().getRunningState() != StationRunningState.RUNNING) {
			handler.log(Level.WARNING, "Workflow is not in running state, ignores further handling");
			handler.addHandlingEvent(new HandlingEvent(System.currentTimeMillis(), handler.getSourceObject(), HandlingEventType.HANDLING_ABRUPTED, null, "", HandlingAbruptedReason.WORKFLOW_NOT_RUNNING.getValue()));
			CorbitServer.getHandlerManager().closeHandler(handler, HandlingStatus.HANDLED_ABRUPTED, false);
			return;
		}
		queue = handler.nextQueue();
		ccp = queue == null ? null : (ComponentConnectorPair)queue.nextHandler();
		
		// A pair whose link is missing or whose destination is not in the map resolves to null and
		// is treated below as the end of an execution line.
		wcmp = (ccp == null ? null : findLinkEndComponent(handler, queue.getWorkflowMapSub(), findLinkWithConnector(handler, queue.getWorkflowMapSub(), ccp))); 
		if (queue == null || ccp == null) {
			// END OF HANDLING, EVERYTHING IS DONE
			handler.log(Level.INFO, "No more queued items to execute, all handling is done, stops handler");
			CorbitServer.getHandlerManager().closeHandler(handler, null, false);
			return;
		}
				
		// Once suspended, only error queues may still run; the first regular queue reached parks
		// the handler.
		if (handler.getStatus() == HandlingStatus.SUSPENDED && !queue.isErrorHandler()) {
			handler.log(Level.INFO, "Suspended workflow where all error handling is done, will put handling to rest, waiting for suspension to timeout");
			CorbitServer.getHandlerManager().suspendHandler(handler);
			return;
		}
		
		if (wcmp == null) {
			handler.log(Level.FINE, "End of execution line, continues with next queued item");
			removeHandled(handler, queue, ccp);
			// An error queue that has just become empty applies its final mode here.
			if (queue.isErrorHandler() && queue.subHandlers().isEmpty()) {
				switch (queue.getErrorMode()) {
				case STOP:
					CorbitServer.getHandlerManager().closeHandler(handler, null, false);
					return;
				case SUSPEND:
					CorbitServer.getHandlerManager().suspendHandler(handler);
					return;
				case CONTINUE:
					// The handling goes on past the failed component, where handleError was called
					return;
				}
			}
			if (!handler.getStatus().isHandlingStopped()) {
				handleNext(handler);
			}
			return;
		}
		
		handler.setCurrentWorkflowComponent(wcmp);
		// The log utility lives only for this component run; the finally block cleans it up and
		// detaches it from the component.
		logutil = new WComponentLogUtil(handler, wcmp, queue.getMiddleLog());
		try {
			wcmp.setLogUtil(logutil);

			// Only actions and filters run; the other categories are only logged, and their pair
			// is not removed here.
			switch (wcmp.getCategory()) {
			case ACTION:
				doAction(handler, queue, ccp, wcmp);
				break;
			case ERROR:
				handler.log(Level.WARNING, "Found error to execute");
				break;
			case FILTER:
				doFilter(handler, queue, ccp, wcmp);
				break;
			case SOURCE:
				handler.log(Level.WARNING, "Found source to execute");
				break;
			case UNDEFINED:
				handler.log(Level.WARNING, "Found undefined to execute");
				break;
			default:
				handler.log(Level.WARNING, "Found nothing to execute");
				break;
			}
			handler.setCurrentWorkflowComponent(null);
		} catch (Exception e) {
			LUtil.log(Level.SEVERE, "Unexpected and unhandled error", e);
		} finally {
			if (logutil != null) {
				logutil.cleanup();
			}
			logutil = null;
			wcmp.setLogUtil(null);
		}
		
		// The status is checked after each step, since an action, a filter or error handling may
		// have changed it.
		if (!handler.getStatus().isHandlingStopped()) {
			handleNext(handler);
		}
		
		queue = null;
		ccp   = null;
		logutil = null;
		wcmp  = null;
	}
	
	/**
	 * Keeps the stronger of two modes, with STOP over SUSPEND over CONTINUE over null: CONTINUE
	 * with SUSPEND gives SUSPEND, SUSPEND with CONTINUE stays SUSPEND, and any mode with STOP
	 * gives STOP. Any other err1 value yields err2.
	 */
	private static ErrorMode joinErrorMode(ErrorMode err1, ErrorMode err2) {
		if (err1 == null) {
			return err2;
		}
		
		switch (err1) {
		case CONTINUE:
			if (err2 == null) {
				return err1;
			}
			return (err2 == ErrorMode.STOP || err2 == ErrorMode.SUSPEND ? err2 : err1);

		case STOP:
			return err1;

		case SUSPEND:
			if (err2 == null) {
				return err1;
			}
			return err2 == ErrorMode.STOP ? err2 : err1;
		}
		
		return err2;
	}

	/**
	 * Takes a pair off its queue. When that empties the queue, it emits ERROR_END for error
	 * queues, logs completion and flushes the queue's end-iteration entries into strong buckets,
	 * clearing each entry so it is written once.
	 */
	private static void removeHandled(ServerHandlingModel handler, ItemQueue queue, ComponentConnectorPair ccp) {
		Map<String, ServerActionUtil.EndIterationContainer>  mapT = null;
		
		if (queue != null && ccp != null) {
			queue.removeSubHandler(ccp);
			if (queue.subHandlers().isEmpty()) {
				if (queue.isErrorHandler()) {
					handler.addHandlingEvent(new HandlingEvent(System.currentTimeMillis(), handler.getSourceObject(), HandlingEventType.ERROR_END, null, "", null));
				}
				handler.logQueue(Level.INFO, new StringBuilder("Queue <b>").append(queue.getName()).append("</b> (id ").append(queue.getUID()).append(") is done handling").toString());
				// Entries are the ones startHandle stores for a sub-queue: an index of 3 is
				// written as the string "3" under the bucket key built from the parent component
				// and the parent queue.
				mapT = ServerActionUtil.getEndIterationMapForQueue(handler, queue.getUID());
				for (String str : mapT.keySet()) {
					handler.setStrongBucketValue(mapT.get(str).getBucketKey(), new BucketString(mapT.get(str).getBucketValue()));
					ServerActionUtil.setEndIterationValue(handler, str, null);
				}
			}
		}
	}

	/**
	 * Starts the main handling of the handler's source object on the workflow's top-level map and
	 * drives it to its end or suspension within this call.
	 */
	public static void startHandle(ServerHandlingModel handler) {
		startHandle(null, handler, null, handler.getSourceObject(), handler.getWorkflow().getWorkflowSetupModel().getWorkflowMap(), "Main handling queue", null);
	}
	
	/**
	 * Creates a queue for item on map whose first pair leaves the INITIAL link, puts it ahead of
	 * all queues and returns it, or returns null when the map has no initial link. With iqCurrent
	 * null this is a top-level start that runs handleNext here; otherwise the new queue is only
	 * placed first, for the running handleNext chain to take next.
	 */
	public static ItemQueue startHandle(IWComponentModel wcmpParent, ServerHandlingModel handlerS, ItemQueue iqCurrent, IItemWrapper item, WorkflowMapModel map, String strQueueName, Integer iEndIterationIndex) {
		WorkflowMapLinkModel  linkSourceInitial = null;
		ItemQueue             iq = null;
		ServerHandlingModel     handler = CorbitServer.getHandlerManager().getItemFromCache(handlerS);
		
		handler.log(Level.FINE, new StringBuilder("Starts handling ").append(handler.getObjectID()).toString());
		handler.addHandlingEvent(new HandlingEvent(System.currentTimeMillis(), handler.getSourceObject(), HandlingEventType.HANDLING_START, null, "", null));
		
		try {
			linkSourceInitial = findInitialLink(handler, map);
		} catch (Exception e) {
			handler.log(Level.SEVERE, "Could not initiate handling", e);
		}

		if (linkSourceInitial == null) {
			handler.log(Level.WARNING, "Could not find initial link in workflow");
		} else {
			iq = new ItemQueue(item, strQueueName, null, getLogMiddle(wcmpParent));
			iq.setWorkflowMap(map);
			iq.addSubHandler(new ComponentConnectorPair(linkSourceInitial.getSourceComponentVIID(), linkSourceInitial.getSourceConnectorUID(), "[SOURCE]", findConnectorEndComponentName(handler, map, linkSourceInitial.getSourceComponentVIID(), linkSourceInitial.getSourceConnectorUID())));
			handler.logQueue(Level.INFO, new StringBuilder("Queue <b>").append(iq.getName()).append("</b> (id ").append(iq.getUID()).append(") is created").toString());
			
			// Needs wcmpParent and iqCurrent when an index is given. The entry is keyed by the
			// parent VIID with the new queue's UID, and it writes the index under a key from the
			// parent VIID with the current queue's UID once removeHandled finds the new queue
			// empty.
			if (iEndIterationIndex != null) {
				ServerActionUtil.setEndIterationValue(handler, ServerActionUtil.getIterationID(wcmpParent.getVIID(), iq.getUID()), new ServerActionUtil.EndIterationContainer().setBucketValue(new StringBuilder().append(iEndIterationIndex).toString()).setBucketKey(ServerActionUtil.getIterationID(wcmpParent.getVIID(), iqCurrent.getUID())));
			}
			
			handler.addHandlingQueue(0, iq);
			
			if (iqCurrent == null) {
				handleNext(handler);
				// handleNext returns either when the handling has ended or when the handler was
				// suspended; the status tells which for the final log line.
				if (handler.getStatus() == HandlingStatus.SUSPENDED) {
					handler.log(Level.INFO, new StringBuilder("<div class=\"information\">Handling for ").append(item == null ? "-No source object-" : item.getName()).append(" suspended [current handling time: ").append(System.currentTimeMillis() - handler.getHandlingStartTime()).append(" ms]</div>").toString());
				} else {
					handler.log(Level.INFO, new StringBuilder("<div class=\"information\">Handling done ").append(item == null ? "-No source object-" : item.getName()).append(" [").append(handler.getHandlingEndTime() - handler.getHandlingStartTime()).append(" ms]</div>").toString());
				}
			}
		}

		linkSourceInitial = null;
		
		return iq;
	}
}
