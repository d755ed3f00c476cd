/*
 * A combo box of auto-activate choices that shows each AutoActivateActionData entry by its title
 * and starts with a localized prompt. It also holds a list of workflow VCID strings that callers
 * replace as a whole through setWorkflowVCID.
 */
package se.obmevo.corbit.client.workflow;

import java.util.ArrayList;
import java.util.List;

import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.util.TextUtil;

public class AutoActivateActionComboBox extends BComboBox<AutoActivateActionData> {
	private List<String> mlstWorkflowVCID;
	
    public AutoActivateActionComboBox() {
        super();
        setPromptText(TextUtil.get("prompt-selectHandling"));
    }
    
    /**
     * The list is created on first use, so this never returns null and callers may add to it
     * directly.
     */
    public List<String> getWorkflowVCID() {
        if (mlstWorkflowVCID == null) {
            mlstWorkflowVCID = new ArrayList<>();
        }
        return mlstWorkflowVCID;

    }
    
    /**
     * Clears and refills the same list instead of replacing it, so a reference taken earlier from
     * getWorkflowVCID sees the new contents.
     */
    public void setWorkflowVCID(List<String> lstVCID) {
        getWorkflowVCID().clear();
        getWorkflowVCID().addAll(lstVCID);
    }

    @Override
    protected void updateItemImpl(BListCell<AutoActivateActionData> cell, AutoActivateActionData item, boolean bEmpty) {
        super.updateItemImpl(cell, item, bEmpty);
        // Empty cells keep whatever the superclass set, because a null item has no title to show.
        if (bEmpty == false) {
            cell.setText(item.getTitle());
        }
    }

}
