/*
 * List cell for one IPTC insert entry. Its title is the human name of the custom IPTC definition
 * with the entry's field number, and its subtitle is "[edit option] value". A delete request goes
 * to the list view's delegate only when the list is a BListView with a delegate; otherwise nothing
 * happens.
 */
package se.obmevo.corbit.client.iptc;

import se.obmevo.corbit.client.ADefaultListCell;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.IPTCInsertModel;
import se.obmevo.fx.BListView;

public class EditIPTCListCell extends ADefaultListCell<IPTCInsertModel>
{
    @Override
    protected void doDeleteItem()
    {
        if (getListView() instanceof BListView && ((BListView<IPTCInsertModel>) getListView()).getDelegate() != null)
            ((BListView<IPTCInsertModel>) getListView()).getDelegate().deleteCell(this);
    }
    
    @Override
    protected void updateItemImpl(IPTCInsertModel item)
    {
        super.updateItemImpl(item);
        
        // The title comes from looking up the manager's model by the entry's field number. The
        // subtitle reads like "[<option name>] Stockholm" for the value Stockholm.
        getPaneTitleSubtitle().titleProperty().set(CorbitClientUtil.getHumanName(CorbitClientUtil.getCustomIPTCManager().getModelWithField(item.getIPTCField())));
        getPaneTitleSubtitle().subtitleProperty().set(new StringBuilder("[").append(CorbitClientUtil.getHumanName(item.getEditOption())).append("] ").append(item.getValue()).toString());
        
    }
}
