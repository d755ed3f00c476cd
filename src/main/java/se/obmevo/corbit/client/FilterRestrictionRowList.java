/*
 * A transferable dynamic list of filter restriction rows, whose rows are built by the factory
 * passed in. Each row is itself the node used as transfer source, transfer row keys carry the
 * "filter-restriction." prefix, and a transfer is named from the localized word for restriction
 * and the row's restriction name.
 */
package se.obmevo.corbit.client;

import javafx.scene.Node;
import javafx.util.Callback;

import se.obmevo.fx.DynamicRowList;
import se.obmevo.util.TextUtil;

public class FilterRestrictionRowList extends ATransferableDynamicRowList<FilterRestrictionRow>
{
	
	private Callback<DynamicRowList<FilterRestrictionRow>, FilterRestrictionRow> mcontentFactory;

	public FilterRestrictionRowList(ACorbitTransferableSetupPane<?> pnlSetup, Callback<DynamicRowList<FilterRestrictionRow>, FilterRestrictionRow> contentFactory)
	{
		super(pnlSetup);
		
		mcontentFactory = contentFactory;
	}

	@Override
	protected FilterRestrictionRow createRow(DynamicRowList<FilterRestrictionRow> view)
	{
		return mcontentFactory.call(view);
	}
	
	@Override
	protected String getTransferName(TransferableInputNode input)
	{
		// With a label L and a restriction named N, the name is "L N". The row must have a
		// selected type, because its restriction model is read here.
		return new StringBuilder(String.valueOf(TextUtil.get("restriction"))).append(" ").append(((FilterRestrictionRow)input.getInputNode().getNode()).getRestriction().getName()).toString();
	}
	
	@Override
	protected String getTransferRowPrefix()
	{
		return "filter-restriction.";
	}

	@Override
	protected Node getTransferSourceNode(FilterRestrictionRow row)
	{
		return row;
	}

}
