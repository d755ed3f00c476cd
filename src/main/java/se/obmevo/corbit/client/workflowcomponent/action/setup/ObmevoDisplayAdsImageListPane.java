/*
 * Supplies the row hooks for a transferable dynamic list in which each row holds one image path
 * text field. The base list class drives row creation, listener wiring and transfer naming through
 * these overrides. This subclass builds empty rows and watches only each row's path text. It
 * exposes the path field as the transfer source and labels each transfer with a localized caption
 * plus the row's one-based position.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import javafx.beans.value.ChangeListener;
import javafx.scene.Node;

import se.obmevo.corbit.client.ACorbitTransferableSetupPane;
import se.obmevo.corbit.client.ATransferableDynamicRowList;
import se.obmevo.corbit.client.TransferableInputNode;
import se.obmevo.fx.DynamicRowList;
import se.obmevo.util.TextUtil;

public class ObmevoDisplayAdsImageListPane extends ATransferableDynamicRowList<ObmevoDisplayAdsImageRow>
{
    public ObmevoDisplayAdsImageListPane(ACorbitTransferableSetupPane<?> pnlSetup)
    {
        super(pnlSetup);
    }

    @Override
    protected void addRowListener(ObmevoDisplayAdsImageRow row,
            ChangeListener<Object> listenerRowChanged)
    {
        // Only the path text is observed, so changing a row's index alone does not fire the
        // row-changed listener.
        row.pathProperty().addListener(listenerRowChanged);
    }

    @Override
    protected ObmevoDisplayAdsImageRow createRow(DynamicRowList<ObmevoDisplayAdsImageRow> view)
    {
        return new ObmevoDisplayAdsImageRow();
    }

    @Override
    protected String getTransferName(TransferableInputNode input)
    {
        // The row index is zero-based, so a row at index 2 gets the caption followed by " [3]".
        // The cast requires the input node to wrap an ObmevoDisplayAdsImageRow.
        return new StringBuilder()
                .append(TextUtil.get("obmevoDisplayAdsImagePath"))
                .append(" [")
                .append(((ObmevoDisplayAdsImageRow) input.getInputNode().getNode()).getIndex() + 1)
                .append("]")
                .toString();
    }

    @Override
    protected String getTransferRowPrefix()
    {
        // Fixed prefix handed to the base class for this list's row transfer entries.
        return "laidbackdisplayadsimage.";
    }

    @Override
    protected Node getTransferSourceNode(ObmevoDisplayAdsImageRow row)
    {
        return row.getInputPath();
    }

    @Override
    protected void removeRowListener(ObmevoDisplayAdsImageRow row,
            ChangeListener<Object> listenerRowChanged)
    {
        // Mirrors addRowListener on the same property, so a removed row stops reporting path
        // edits.
        row.pathProperty().removeListener(listenerRowChanged);
    }
}
