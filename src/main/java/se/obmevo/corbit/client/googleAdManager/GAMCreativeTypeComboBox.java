/*
 * A combo box listing every GAMCreativeType except NONE, with a localized label and prompt. Each
 * cell shows the type's human-readable name from CorbitClientUtil.
 */
package se.obmevo.corbit.client.googleAdManager;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.googleAdManager.GAMCreativeType;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.util.TextUtil;

public class GAMCreativeTypeComboBox extends BComboBox<GAMCreativeType>{

    public GAMCreativeTypeComboBox() {
        super();
        
        cellLeftProperty().set(TextUtil.get("GAMCreativeType"));
        setPromptText(TextUtil.get("prompt-selectGAMCreativeType"));
        getItems().addAll(GAMCreativeType.values());
        //Do not allow in creative-type list
        getItems().remove(GAMCreativeType.NONE);
        // With no item selected, the prompt text is shown at start.
        getSelectionModel().clearSelection();
    }

    @Override
    protected void updateItemImpl(BListCell<GAMCreativeType> cell, GAMCreativeType item, boolean empty) {
        super.updateItemImpl(cell, item, empty);
        
        // Only non-empty cells get a name here, because empty cells have no item to name.
        if(!empty)
        {
            String strText = "";
            strText = CorbitClientUtil.getHumanName(item);
                
            cell.setText(strText);
        }
    }


}
