/*
 * List cell that shows an OrderedStringModel as one title line of a one-based position and the
 * string value, with the subtitle hidden.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import se.obmevo.corbit.client.ADefaultListCell;
import se.obmevo.core.OrderedStringModel;

public class ActionSourceListCell
 extends ADefaultListCell<OrderedStringModel> {

    public ActionSourceListCell() {
        // Only the title line is shown; the subtitle row stays hidden for every item.
        getPaneTitleSubtitle().subtitleVisibleProperty().set(false);
    }

    @Override
    protected void updateItemImpl( OrderedStringModel item ) {
        super.updateItemImpl( item );

        // The stored order counts from zero, so an item with order 0 and value "Source" shows as
        // "1: Source"; an empty cell gets an empty title.
        getPaneTitleSubtitle().titleProperty().set( item == null ? "" : ( item.getOrder() + 1 ) + ": " + item.getValue() );
    }
}
