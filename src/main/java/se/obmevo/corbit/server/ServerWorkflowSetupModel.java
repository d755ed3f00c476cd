/*
 * Extends the workflow setup model so that checking its model properties also converts two legacy
 * properties into workflow map entries and then removes them. A comma list under sourceList
 * becomes source items. A filterActionTree string becomes a chain of filter items, each followed
 * by its own chain of action items, with links added between them. Old models are looked up by
 * numeric ID through MigrationV6Util; filters and actions are copied and given the old VCID first.
 * Two setups are equal when their VCIDs match.
 */
package se.obmevo.corbit.server;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.StringTokenizer;
import java.util.logging.Level;

import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.AWorkflowFilterModel;
import se.obmevo.corbit.common.AWorkflowSourceModel;
import se.obmevo.corbit.common.WorkflowMapLinkModel;
import se.obmevo.corbit.common.WorkflowSetupModel;
import se.obmevo.corbit.migrate.MigrationV6Util;
import se.obmevo.core.AVersionModel;
import se.obmevo.core.IPropertyModel;

/**
 * Server workflow setup model
 *
 */
public class ServerWorkflowSetupModel extends WorkflowSetupModel implements Serializable {
	
	/**
	 * Fixed so that serialized instances stay compatible while the class shape is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Checks and updates model properties
	 *
	 */
	protected void checkModelPropertiesImpl() {
		super.checkModelPropertiesImpl();
		
		// Reused for both legacy properties; an empty default means the property is absent or
		// blank, so no conversion runs.
		String strOld = null;
		
		// Old source list setup - convert if detected
		strOld = getModelProperty("sourceList", "");
		if (strOld.length() > 0) {
			StringTokenizer tokenSource = new StringTokenizer(strOld, ",");
			IPropertyModel modSource = null;
			while (tokenSource.hasMoreElements()) {
				// StringTokenizer does not trim, so a token such as " 4" makes parseInt throw;
				// that exception leaves the method before the property is removed.
				int iIDTmp = Integer.parseInt(tokenSource.nextToken());
				modSource = MigrationV6Util.getOldModel(iIDTmp, AWorkflowSourceModel.class);
				if (modSource != null) {
					if (modSource instanceof AWorkflowSourceModel) {
						log(Level.FINER, "Adds source from old source list entry ID <i>" + iIDTmp + "</i>: " + modSource.getName() + "; VCID: " + ((AWorkflowSourceModel)modSource).getVCID());
						// The source is added as a workflow item without any link; only filters
						// and actions get links here.
						getWorkflowMap().addWorkflowItem(((AWorkflowSourceModel)modSource).getVCID(), ((AWorkflowSourceModel)modSource).getVIID(), ((AWorkflowSourceModel)modSource).getClassID());
					}
				} else {
					log(Level.WARNING, "Could not find any converted source for ID <i>" + iIDTmp + "</i>");
				}
			}
			tokenSource = null;
			modSource = null;
			// Remove to prevent parsing again
			removeModelProperty("sourceList");
		}

		
		// Old filter/action tree setup - convert if detected
		strOld = getModelProperty("filterActionTree", "");
		if (strOld.length() > 0) {
			// Expected form is filter IDs, then '#', then one action group per filter separated by
			// '|'. For example "3,5#7,8|9" pairs filter 3 with actions 7 and 8, and filter 5 with
			// action 9.
			log(Level.FINER, "Converts old filter/action tree: <b>" + strOld + "</b>");

			// Old filter and action IDs
			StringTokenizer tokenFilter = new StringTokenizer(strOld.indexOf("#") == -1 ? "" : strOld.substring(0, strOld.indexOf("#")), ",");
			StringTokenizer tokenAction = new StringTokenizer(strOld.indexOf("#") == -1 ? "" : strOld.substring(strOld.indexOf("#") + 1), "|");
			StringTokenizer token = null;

			// New model helpers
			IPropertyModel modFilter = null;
			// Holds the last converted filter copy so the next filter can be linked from its
			// pass-on connector.
			AWorkflowFilterModel modFilterPrevious = null;
			IPropertyModel modAction = null;
			AWorkflowActionModel modActionPrevious = null;
			WorkflowMapLinkModel link = null;

			// Stays true until a filter is actually converted, so the first filter found gets the
			// INITIAL link even if earlier IDs were missing.
			boolean fFirstFilter = true;
			
			// Legacy VCID decider
			String strVCID = null;
			
			// Actions for this filter!
			String strActionOldList = null;

			while (tokenFilter.hasMoreElements()) {
				int iIDTmp = Integer.parseInt(tokenFilter.nextToken());
				strActionOldList = "";
				try {
					// A group is taken for every filter ID, including ones later not found, which
					// keeps the i-th group paired with the i-th filter. Once the groups run out,
					// nextToken throws and the filter is handled with no actions.
					strActionOldList = tokenAction.nextToken().trim();
					token = new StringTokenizer(strActionOldList, ",");
				} catch (Exception e) {
					// No actions here
					token = null;
				}
				
				// Lookup old filter model
				modFilter = MigrationV6Util.getOldModel(iIDTmp, AWorkflowFilterModel.class);				
				// Reset per filter so that the first action of each filter links from that filter
				// and not from the previous filter's last action.
				modActionPrevious = null;      // Force reset
				if (modFilter != null) {
					log(Level.FINER, "Found old filter entry for ID " + iIDTmp + ", <b>" + modFilter.getName() + "</b>, has action list: " + strActionOldList);
					
					// Add new filter to list, with new VIID as well
					if (modFilter instanceof AWorkflowFilterModel) {
						// Create a new model - NEW PLUGIN!
						strVCID = ((AWorkflowFilterModel)modFilter).getVCID();
						// The VCID is read from the old model before copying and set on the copy
						// afterwards.
						try {
							modFilter = (IPropertyModel)((AWorkflowFilterModel)modFilter).createCopy();
						} catch (InstantiationException
								| IllegalAccessException | IOException
								| IllegalArgumentException
								| InvocationTargetException
								| NoSuchMethodException | SecurityException e) {
						}
						// Get reference to VCID
						((AWorkflowFilterModel)modFilter).setVCID(strVCID);
						
						// Link from previous filter. Use INITIAL if this is the first filter.
						if (fFirstFilter) {
							// Set INITIAL filter - not yet added to workflow above
							link = new WorkflowMapLinkModel("INITIAL", "INITIAL", ((AWorkflowFilterModel)modFilter).getVIID(), ((AWorkflowFilterModel)modFilter).getConnectorInputUID());
						} else {
							// Take last filter and set ID of this one
							link = new WorkflowMapLinkModel(modFilterPrevious.getVIID(), modFilterPrevious.getConnectorPassonUID(), ((AWorkflowFilterModel)modFilter).getVIID(), ((AWorkflowFilterModel)modFilter).getConnectorInputUID());
						}
						// The item and its incoming link are both added; for "3,5#..." this gives
						// INITIAL to 3 and 3 to 5.
						getWorkflowMap().addWorkflowItem(((AWorkflowFilterModel)modFilter).getVCID(), ((AWorkflowFilterModel)modFilter).getVIID(), ((AWorkflowFilterModel)modFilter).getClassID());
						getWorkflowMap().addToList("workflowComponentLinkList", link);
	
						modFilterPrevious = ((AWorkflowFilterModel)modFilter);
						fFirstFilter = false;
						
						// Parse actions
						while ((token != null) && (token.hasMoreElements())) {
							// Find action in action list
							iIDTmp = Integer.parseInt(token.nextToken());
							modAction = MigrationV6Util.getOldModel(iIDTmp, AWorkflowActionModel.class);
							if (modAction != null) {
								log(Level.FINER, "Found old action entry for ID " + iIDTmp + ", <b>" + modAction.getName() + "; VCID: " + ((AVersionModel)modAction).getVCID());
								try {
									if (modAction instanceof AWorkflowActionModel) {
										// Clone new plugin from old ID
										strVCID = ((AWorkflowActionModel)modAction).getVCID();
										try {
											modAction = (IPropertyModel)((AWorkflowActionModel)modAction).createCopy();
										} catch (InstantiationException
												| IllegalAccessException | IOException e) {
											log(Level.SEVERE, "Could not create action copy", e);
										}
										((AWorkflowActionModel)modAction).setVCID(strVCID);

										// Link from previous action, or from the filter for the first action
										if (modActionPrevious != null) {
											link = new WorkflowMapLinkModel(modActionPrevious.getVIID(), modActionPrevious.getConnectorPassonUID(), ((AWorkflowActionModel)modAction).getVIID(), ((AWorkflowActionModel)modAction).getConnectorInputUID());
										} else {
											// The first action hangs off the filter's pass
											// connector, while the next filter uses the filter's
											// pass-on connector, so filters and actions form
											// separate branches.
											link = new WorkflowMapLinkModel(((AWorkflowFilterModel)modFilter).getVIID(), ((AWorkflowFilterModel)modFilter).getConnectorPassUID(), ((AWorkflowActionModel)modAction).getVIID(), ((AWorkflowActionModel)modAction).getConnectorInputUID());
										}
										getWorkflowMap().addWorkflowItem(((AWorkflowActionModel)modAction).getVCID(), ((AWorkflowActionModel)modAction).getVIID(), ((AWorkflowActionModel)modAction).getClassID());
										getWorkflowMap().addToList("workflowComponentLinkList", link);
										
										modActionPrevious = ((AWorkflowActionModel)modAction);
									} else {
										log(Level.WARNING, "Old setup detected. The old action ID ", iIDTmp, " was found but that ID is not an action: ", modAction);											
									}
								} catch (Throwable e) {
									// Any failure is logged and the loop moves on to the filter's
									// next action ID.
									log(Level.SEVERE, "Could not add converted action", e);
								}
								
							} else {
								log(Level.WARNING, "Old setup detected. The old action ID ", iIDTmp, " was found but no plugin was found in the system with this ID");											
							}
						}
					} else {
						log(Level.WARNING, "Old setup detected. The old filter ID ", iIDTmp, " was found but that ID is not a filter: ", modFilter);						
					}
				} else {
					log(Level.WARNING, "Old setup detected. The old filter ID ", iIDTmp, " was found but no old plugin was found in the system with this ID");
				}
			}
			tokenFilter = null;
			tokenAction = null;
			token = null;
			modFilter = null;
			modFilterPrevious = null;
			modAction = null;
			modActionPrevious = null;
			strVCID = null;
			
			// Remove to prevent parsing again
			removeModelProperty("filterActionTree");
		}
	}
	
	/**
	 * Equal if the other object is a server workflow setup with the same VCID
	 * 
	 * @param obj
	 * @return
	 */
    public boolean equals(Object obj) {
    	// Only the VCID is compared; all other properties are ignored.
    	if ((obj != null) && 
    		(obj instanceof ServerWorkflowSetupModel) && 
    		(((ServerWorkflowSetupModel)obj).getVCID().equals(getVCID()))) { return true; }
    	return false;
    }
    
}
