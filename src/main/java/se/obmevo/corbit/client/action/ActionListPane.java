/*
 * Lists workflow actions, taking its items from the component manager's action list and its title
 * from the localized "actionSetup" text. At construction it scans every registered component class
 * and offers only action models as types that can be created. Cells are drawn by ActionListCell,
 * and a localized label is shown when the list is empty.
 */
package se.obmevo.corbit.client.action;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map.Entry;

import javafx.scene.Node;

import se.obmevo.corbit.client.AWorkflowComponentListCell;
import se.obmevo.corbit.client.AWorkflowComponentListPane;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.util.TextUtil;

/**
 * List of actions.
 */

public class ActionListPane extends AWorkflowComponentListPane<AWorkflowActionModel> {

	public ActionListPane() {
		super(CorbitClientUtil.getWComponentManager().actionList(), TextUtil.get("actionSetup"));
		getStyleClass().addAll("action-list");
		
		// Add the action classes to the available types.
		for (IWComponentModel cls : CorbitClientUtil.getWComponentManager().getClasses()) {
			// Only action model classes become types. Each entry pairs the class ID, as key, with
			// the client type name. The cast relies on the types property's source being a list of
			// such entries.
			if (cls instanceof AWorkflowActionModel) {
				((List<Entry<String, String>>)typesProperty().get().getSource()).add(new AbstractMap.SimpleEntry<String, String>(cls.getClassID(), cls.getClientTypeName()));
			}
		}
	}


	//--------------------------------------------------------------------------------
	// Methods
	//--------------------------------------------------------------------------------


	/**
	 * Create a GUI object displayed when no items in list exists.
	 */
	protected Node createNodeEmpty() {
		// Shown in place of the list while it has no items.
		return createEmptyLabel(TextUtil.get("noItemCreated"));
	}
	
	
	@Override
	public AWorkflowComponentListCell<?> createRenderer() {
		return new ActionListCell();
	}

}
