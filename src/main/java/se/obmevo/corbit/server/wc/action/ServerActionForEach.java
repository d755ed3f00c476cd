/*
 * Runs the action's sub workflow once per element of a rendered input, starting one element per
 * executeAction call, and migrates an older comma-separated action ID setup into the action's
 * workflow map. executeAction renders the input macro. A streamed list is handed to
 * MyMacroListStreamer, and any other result is cut on the rendered delimiter by separateList. Both
 * paths reach iterate, which writes the element into the iterator bucket, records its index
 * through ServerActionUtil and starts the sub workflow. The mfActive flag is shared by
 * executeAction, iterate and the streamer, and iterate clears it so the split-list loop stops
 * after one element. Migration starts in checkModelPropertiesImpl and is retried from a component
 * manager listener until every old action can be loaded.
 */
package se.obmevo.corbit.server.wc.action;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.mail.MessagingException;
import javax.xml.xpath.XPathExpressionException;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.WComponentManagerListener;
import se.obmevo.corbit.common.WorkflowMapLinkModel;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.macro.AMacroResult;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.common.macro.MacroListStreamer;
import se.obmevo.corbit.common.macro.MacroResultContainer;
import se.obmevo.corbit.common.wcomponent.action.ActionForEachModel;
import se.obmevo.corbit.migrate.MigrationV6Util;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerAction;
import se.obmevo.corbit.server.ServerHandlingModel;
import se.obmevo.corbit.server.WorkflowNavigator;
import se.obmevo.corbit.server.util.ServerActionUtil;
import se.obmevo.core.IPropertyModel;
import se.obmevo.core.LUtil;

/**
 * Runs the sub workflow for each element of a rendered list.
 * 
 */
public class ServerActionForEach extends ActionForEachModel implements ServerAction
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Cleared by iterate and read by the loop in executeAction, by its return value and by
	 * MyMacroListStreamer.isActive, so starting one iteration halts further ones in the same call.
	 */
	private boolean mfActive = false;
	/**
	 * Created lazily by getListenerWCManager so that the instance removed after migration is the
	 * same one that was added.
	 */
	private WComponentManagerListener mlistenerWCManager;
	// Old action IDs waiting to be migrated into the workflow map
	private List<Integer> mlstMigrationActionID = null;
	
	public ServerActionForEach()
	{
		// Inherits super
	}
	
	/**
	 * Converts the old action ID list into linked workflow map items once all old actions are available.
	 */
	private void checkMigratedActions()
	{
		List<WorkflowMapLinkModel> llstLinksNew = new ArrayList<WorkflowMapLinkModel>();
		IPropertyModel modAction = null;
		// The first pass only checks availability: if any old action cannot be loaded yet, nothing
		// is built, and the IDs and listener stay in place so a later component event retries the
		// whole set.
		for(Integer iActionID : getMigrationActionIDList()) {
			modAction = MigrationV6Util.getOldModel(iActionID, AWorkflowActionModel.class);
			if(modAction == null) {
				// Not all old actions are loaded yet
				return;
			}
		}

		// Create new structure
		String strVCID = null;
		AWorkflowActionModel modActionClone = null;
		AWorkflowActionModel modActionPrevious = null;
		WorkflowMapLinkModel link = null;

		// The second pass chains the copies in list order: the first is linked from the INITIAL
		// endpoints to its input connector, and each later one from the previous copy's passon
		// connector to its own input connector. For example, IDs 7,9 give INITIAL to copy of 7,
		// then copy of 7 to copy of 9.
		for(Integer iActionID : getMigrationActionIDList()) {
			modAction = MigrationV6Util.getOldModel(iActionID, AWorkflowActionModel.class);
			if(modAction != null) {
				try {
					if(modAction instanceof AWorkflowActionModel) {
						strVCID = ((AWorkflowActionModel) modAction).getVCID();
						// When createCopy fails, the original model is used instead, and the VCID
						// read before copying is set on whichever object results.
						modActionClone = (AWorkflowActionModel) modAction;
						try {
							modActionClone = (AWorkflowActionModel) ((AWorkflowActionModel) modAction).createCopy();
						} catch(InstantiationException | IllegalAccessException | IOException e) {
							LUtil.log(Level.SEVERE, "Could not create action copy", e);
						}

						modActionClone.setVCID(strVCID);
						
						if(modActionPrevious != null) {
							link = new WorkflowMapLinkModel(modActionPrevious.getVIID(), modActionPrevious.getConnectorPassonUID(),
									modActionClone.getVIID(), modActionClone.getConnectorInputUID());
						} else {
							link = new WorkflowMapLinkModel("INITIAL", "INITIAL",
									modActionClone.getVIID(), modActionClone.getConnectorInputUID());
						}

						getWorkflowMap().addWorkflowItem(modActionClone.getVCID(),
								modActionClone.getVIID(),
								modActionClone.getClassID());

						getWorkflowMap().addToList("workflowComponentLinkList", link);
						// Advanced only after the item and link were added, so if one action
						// throws, the next one is linked to the last action that was added.
						modActionPrevious = modActionClone;
					} else {
						LUtil.log(Level.WARNING, "Old setup detected. The old action ID " + iActionID +
								" was found but that ID is not an action: " + modAction);
					}
				} catch(Throwable e) {
					LUtil.log(Level.SEVERE, "Could not add converted action", e);
				}
			}
		}
		
		// Reached only after every ID was loadable; clearing the list and removing the listener
		// ends migration, and a later call on the empty list just repeats this.
		getMigrationActionIDList().clear();
		CorbitServer.getWComponentManager().removeWComponentManagerListener(getListenerWCManager());
	}
	
	@Override
	protected void checkModelPropertiesImpl()
	{
		super.checkModelPropertiesImpl();
		
		String strOld = null;
		// actionList takes precedence; actionIDList is read only when actionList is missing or
		// empty.
		strOld = getModelProperty("actionList", "");
		if(strOld == null || strOld.length() == 0) {
			strOld = getModelProperty("actionIDList", "");
		}

		if(strOld.length() > 0) {
			StringTokenizer tokenAction = new StringTokenizer(strOld, ",");
			// Just in case convert any part if possible
			int iIDTmp = -1; 
			while((tokenAction != null) && tokenAction.hasMoreElements()) {
				try {
					// Tokens that are not integers are dropped silently, so "3, x,5" yields 3 and
					// 5.
					iIDTmp = Integer.parseInt(tokenAction.nextToken().trim());
					getMigrationActionIDList().add(iIDTmp);
				} catch(Exception e) { }
			}
		}
		
		removeModelProperty("actionList");
		removeModelProperty("actionIDList");
		
		if(!getMigrationActionIDList().isEmpty()) {
			// The listener is registered before the first attempt so that actions loaded
			// afterwards trigger a retry.
			CorbitServer.getWComponentManager().addWComponentManagerListener(getListenerWCManager());
			checkMigratedActions();
		}
		
		strOld = null;
	}
	
	@Override
	public boolean executeAction(HandlingModel handler, ItemQueue iq) throws WorkflowRuntimeException, IOException,
			InterruptedException, ParseException, MessagingException, XPathExpressionException, IllegalArgumentException
	{
		MacroResultContainer macroInput = null;
		String strDelimiter = null;
		String strIteratorBucket = null;
		int iM = -1;
		List<MacroResultContainer> lstMacroInput = null;
		// Index stored by an earlier iterate call for this action and queue; it is the first
		// element this call considers.
		int iIterOffset = ServerActionUtil.getIterationIndex(handler, getVIID(), iq.getUID());
		
		// Reset on every call because iterate leaves it false.
		mfActive = true;
		macroInput = CorbitMacroUtil.renderMacro(getInputValue(), handler, iq.getItem());
		strIteratorBucket = CorbitMacroUtil.renderMacroString(getIteratorBucket(), handler, iq.getItem());
		if(macroInput.isStreamedList()) {
			try {
				// Streamed lists are not split; the streamer receives the offset and reports
				// elements to iterate with an unknown total.
				macroInput.streamList(new MyMacroListStreamer((ServerHandlingModel) handler, iq, strIteratorBucket, iIterOffset), iIterOffset);
			} catch(Exception e) {
				throw new WorkflowRuntimeException(WorkflowRuntimeError.UNKNOWN_ERROR, e);
			}
		} else {
			strDelimiter = CorbitMacroUtil.renderMacroString(getDelimiter(), handler, iq.getItem());
			lstMacroInput = separateList(macroInput, strDelimiter);
			MacroResultContainer macroIterator = null;
			iM = lstMacroInput.size();
			// The loop ends once iterate clears mfActive, so at most one element is started; with
			// an offset at or past the list size nothing starts and true is returned.
			for(int i = iIterOffset; i < iM && mfActive; i++) {
				macroIterator = lstMacroInput.get(i);
				log(Level.FINER, "Iteration #" + iIterOffset + " with " + (macroIterator == null ? "----" : macroIterator.toString()));
				
				iterate((ServerHandlingModel) handler, iq, strIteratorBucket, macroIterator, null, i, iIterOffset, iM);
				iIterOffset++;
			}
			macroIterator = null;
		}
		
		macroInput = null;
		strDelimiter = null;
		strIteratorBucket = null;
		lstMacroInput = null;

		// False means an iteration was started; true means none was.
		return mfActive;
	}

	
	private WComponentManagerListener getListenerWCManager()
	{
		if(mlistenerWCManager == null) {
			// Only added and changed events retry migration; class events and removals are
			// ignored.
			mlistenerWCManager = new WComponentManagerListener() {
				@Override
				public void workflowComponentClassAdded(String strClassID) { }
				@Override
				public void workflowComponentClassRemoved(String strClassID) { }
				
				@Override
				public void workflowComponentAdded(IWComponentModel mod)
				{
					checkMigratedActions();
				}
				@Override
				public void workflowComponentChanged(IWComponentModel mod)
				{
					checkMigratedActions();
				}

				@Override
				public void workflowComponentRemoved(IWComponentModel mod) { }
			};
		}
		return mlistenerWCManager;
	}
	
	
	/**
	 * @return List of old action IDs waiting to be migrated.
	 */
	private List<Integer> getMigrationActionIDList()
	{
		if(mlstMigrationActionID == null) {
			mlstMigrationActionID = new ArrayList<Integer>();
		}
		return mlstMigrationActionID;
	}
	
	/**
	 * Stores the iteration value in the bucket and starts the sub workflow for it.
	 * 
	 * @return Always false, the action is no longer active after starting an iteration.
	 */
	private boolean iterate(ServerHandlingModel handlerS, ItemQueue iq, String strIteratorBucket,
			MacroResultContainer macroContainer, AMacroResult macroSingle, int iIterIndex, int iStartIndex, int iTotalIterations)
	{
		// Works on the handler returned from the handler manager's cache for handlerS.
		ServerHandlingModel handler = CorbitServer.getHandlerManager().getItemFromCache(handlerS);
		
		// A container from the split path wins over a single streamed result; with both null the
		// bucket keeps its previous value.
		if(macroContainer != null) {
			handler.setStrongBucketValue(strIteratorBucket, macroContainer);
		} else if(macroSingle != null) {
			handler.setStrongBucketValue(strIteratorBucket, macroSingle);
		}
		
		// Save iteration number
		ServerActionUtil.setIterationIndex(handler, getVIID(), iq.getUID(), iIterIndex);
		// Start handling
		WorkflowNavigator.startHandle(this, handler, iq, iq.getItem(), getWorkflowMap(), "#" + (iIterIndex + 1) +
				" of " + (iTotalIterations > 0 ? iTotalIterations : "unknown") + " - " + getName(), (iIterIndex + 1));

		// The label and sequence number are 1-based, and a total of zero or less prints unknown:
		// index 2 of 5 gives "#3 of 5 - name" and 3. Clearing mfActive then stops the
		// executeAction loop and makes the streamer inactive.
		mfActive = false;
		return mfActive;
	}


	/**
	 * Cuts source into clones between separator hits. A 5-character source with a one-character
	 * separator found at 1 and 3 yields clones [0,1), [2,3) and [4,5). A separator ending the
	 * source adds no empty piece, a leading one gives an empty first piece, and an empty separator
	 * returns the whole source as one element. A null or empty source gives an empty list.
	 */
	private List<MacroResultContainer> separateList(MacroResultContainer source, String strSep) {
		int iOffset = 0;
		int iIndex = 0;
		MacroResultContainer mrT = null;
		List<MacroResultContainer> lstResult = new ArrayList<MacroResultContainer>();
		
		if((source == null) || source.length() == 0) {
			return lstResult;
		}
		
		iIndex = source.indexOf(strSep, iOffset);
		
		do {
			mrT = source.clone(iOffset, (iIndex == -1 || strSep.length() == 0) ? source.length() : iIndex);
			lstResult.add(mrT);
			
			iOffset = ((iIndex == -1 || strSep.length() == 0) ? source.length() : iIndex + strSep.length());
			iIndex = source.indexOf(strSep, iOffset);
		} while(iOffset < source.length());
		
		mrT = null;
		
		return lstResult;
	}

	/**
	 * String variant of separateList: it splits source.toString() with String.indexOf and returns
	 * substrings, with the same handling of null, empty, leading and trailing separators for a
	 * non-empty separator.
	 */
	private List<String> separateListSimple(MacroResultContainer source, String strSep) {
		int iOffset = 0;
		int iIndex = 0;
		List<String> lstResult = new ArrayList<String>();
		
		if((source == null) || source.length() == 0) {
			return lstResult;
		}

		String strT = (source == null ? "" : source.toString());
		iIndex = strT.indexOf(strSep, 0);
		do {
			lstResult.add(strT.substring(iOffset, iIndex == -1 ? strT.length() : iIndex));
			iOffset = (iIndex == -1 ? strT.length() : iIndex + strSep.length());
			iIndex = strT.indexOf(strSep, iOffset);
		} while(iOffset < strT.length());
		return lstResult;
	}

	/**
	 * Inner class, so isActive and iterate read and change the enclosing action's mfActive; it
	 * carries the handler, queue, bucket name and start offset of one executeAction call.
	 */
	private class MyMacroListStreamer extends MacroListStreamer {
		
		private ServerHandlingModel mhandler;
		private ItemQueue miq;
		private String mstrIteratorBucket;
		private int miIndexOffset;
		
		public MyMacroListStreamer(ServerHandlingModel handler, ItemQueue iq, String strIteratorBucket, int iIndexOffset)
		{
			super();
			
			mhandler = handler;
			miq = iq;
			mstrIteratorBucket = strIteratorBucket;
			miIndexOffset = iIndexOffset;
		}

		
		@Override
		public boolean isActive()
		{
			return mfActive;
		}

		@Override
		public boolean iterate(int iIterationIndex, AMacroResult macro)
		{
			// The total of -1 makes the run label read unknown; the call returns false once the
			// iteration is started.
			return ServerActionForEach.this.iterate(mhandler, miq, mstrIteratorBucket, null, macro, iIterationIndex, miIndexOffset, -1);
		}

		@Override
		public void log(Level level, String strMessage, Throwable e)
		{
			ServerActionForEach.this.log(level, strMessage, e);
			
		}
		
	}
}
