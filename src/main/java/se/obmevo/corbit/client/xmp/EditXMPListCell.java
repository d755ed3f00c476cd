/*
 * Renders one XMP insert in a list cell and routes deletion to the owning list's delegate.
 */
package se.obmevo.corbit.client.xmp;

import se.obmevo.corbit.client.ADefaultListCell;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.XMPInsertModel;
import se.obmevo.corbit.common.util.FTUtil;
import se.obmevo.corbit.common.xmp.XMPModel;
import se.obmevo.fx.BListView;

/**
 * Shows one XMP insert. The title is the human name of the XMP property, and the subtitle reads
 * "[edit option] value".
 */
public class EditXMPListCell extends ADefaultListCell<XMPInsertModel>
{
	@Override
	protected void doDeleteItem()
	{
		// Deletion happens only when the list is a BListView that has a delegate; otherwise the
		// request is ignored.
		if (getListView() instanceof BListView && ((BListView<XMPInsertModel>) getListView()).getDelegate() != null)
			((BListView<XMPInsertModel>) getListView()).getDelegate().deleteCell(this);
	}

	@Override
	protected void updateItemImpl(XMPInsertModel item)
	{
		super.updateItemImpl(item);

		// The title is the human name of the XMP that the manager finds for the insert's namespace
		// and property.
		getPaneTitleSubtitle().titleProperty().set(CorbitClientUtil.getHumanName((XMPModel) FTUtil.getXMPManager().getXMP(item.getXMPNamespace(), item.getXMPProperty())));
		// Joins the edit option's human name and the value, so an option named A with value 5
		// reads "[A] 5".
		getPaneTitleSubtitle().subtitleProperty().set(new StringBuilder("[").append(CorbitClientUtil.getHumanName(item.getEditOption())).append("] ").append(item.getValue()).toString());
	}
}
