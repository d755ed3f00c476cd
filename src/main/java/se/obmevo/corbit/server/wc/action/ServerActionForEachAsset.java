/*
 * Starts the sub workflow for one portfolio asset per executeAction call. It takes the list from
 * the Portfolio.Asset-list bucket and the position from the iteration index stored by
 * ServerActionUtil for this action and queue. The chosen asset's formatted XML is written to the
 * Portfolio.Asset bucket, and the asset itself becomes the item of the started sub workflow.
 * getSubQueue returns one lazily created queue held in mqueueSub.
 */
package se.obmevo.corbit.server.wc.action;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.logging.Level;

import javax.mail.MessagingException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.IItemWrapper;
import se.obmevo.bucket.BucketString;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.portfolio.PortfolioAssetModel;
import se.obmevo.corbit.common.wcomponent.action.ActionForEachAssetModel;
import se.obmevo.corbit.server.ServerAction;
import se.obmevo.corbit.server.ServerHandlingModel;
import se.obmevo.corbit.server.WorkflowNavigator;
import se.obmevo.corbit.server.util.ServerActionUtil;
import se.obmevo.core.LUtil;
import se.obmevo.util.StringUtil;

/**
 * Runs the sub workflow for each portfolio asset in the bucket.
 * 
 */
public class ServerActionForEachAsset extends ActionForEachAssetModel implements ServerAction
{
	private static final long serialVersionUID = 1L;
	private ItemQueue mqueueSub;

	public ServerActionForEachAsset()
	{
		// super()
	}
	
	@Override
	public boolean executeAction(HandlingModel handler, ItemQueue iq) throws WorkflowRuntimeException, IOException,
			InterruptedException, ParseException, MessagingException, XPathExpressionException, IllegalArgumentException
	{
		PortfolioAssetModel asset = null;
		int iIterOffset = ServerActionUtil.getIterationIndex(handler, getVIID(), iq.getUID());
		boolean fAllIterationsDone = true;

		log(Level.INFO, LUtil.logWrapCollapsible("Asset list from bucket",
				handler == null ? "Null handler" : (handler.getWeakBucketValue("Portfolio.Asset-list") == null
					? "Null bucket value" : (handler.getWeakBucketValue("Portfolio.Asset-list") instanceof List
					? "Size " + ((List<?>) handler.getWeakBucketValue("Portfolio.Asset-list")).size() : "Not a list"))));

		
		// A missing handler, a missing value or a value that is not a List all skip this block and
		// return true.
		if(handler != null && (handler.getWeakBucketValue("Portfolio.Asset-list") != null) && (handler.getWeakBucketValue("Portfolio.Asset-list") instanceof List)) {
			@SuppressWarnings("unchecked")
			List<PortfolioAssetModel> lstAsset = (List<PortfolioAssetModel>) handler.getWeakBucketValue("Portfolio.Asset-list");
			
			int i = iIterOffset;
			int iM = -1;
			
			log(Level.INFO, "Iteration offset: " + iIterOffset);
			
			iM = lstAsset.size();
			if(i < iM) {
				// True only for the last asset: with 3 assets an offset of 1 returns false and an
				// offset of 2 returns true; an offset of 3 or more starts nothing and keeps true.
				fAllIterationsDone = i == (iM - 1);
				
				asset = lstAsset.get(i);
				try {
					// A TransformerException here is rethrown as UNKNOWN_ERROR before any index is
					// stored or sub workflow started.
					handler.setStrongBucketValue("Portfolio.Asset", new BucketString(StringUtil.formatXML(asset.toXML())));
				} catch(TransformerException e) {
					throw new WorkflowRuntimeException(WorkflowRuntimeError.UNKNOWN_ERROR, e);
				}
				ServerActionUtil.setIterationIndex(handler, getVIID(), iq.getUID(), i);
				log(Level.FINER, LUtil.logWrapCollapsible("Iteration " + (i + 1) + "/" + iM + " starts with asset", asset.toHTMLString()));
				// Label and sequence number are 1-based: offset 1 of 3 assets gives "#2 of 3 -
				// name" and 2.
				WorkflowNavigator.startHandle(this, (ServerHandlingModel) handler, iq, asset, getWorkflowMap(), "#" + (i + 1) +
						" of " + (iM > 0 ? iM : "unknown") + " - " + getName(), (i + 1));
			}
		}

		asset = null;
		
		return fAllIterationsDone;
	}


	private ItemQueue getSubQueue(ServerHandlingModel handler, IItemWrapper item)
	{
		// Created on the first call from that call's handler and item and added at position 0 of
		// the handler's queues; later calls return the same queue whatever arguments they pass.
		if(mqueueSub == null) {
			mqueueSub = new ItemQueue(item, "Iterator (" + getName() + ")", null, WorkflowNavigator.getLogMiddle(this));
			mqueueSub.setWorkflowMap(getWorkflowMap());
			handler.addHandlingQueue(0, mqueueSub);
		}
		return mqueueSub;
	}
}
