/*
 * Dynamic list of REST parameter rows that starts every new row blank and exposes each row's value
 * field as a transfer source.
 */
package se.obmevo.corbit.client;

import javafx.scene.Node;

import se.obmevo.fx.DynamicRowList;
import se.obmevo.util.TextUtil;

public class RESTParameterListPane extends ATransferableDynamicRowList<RESTParameterRow>
{

    public RESTParameterListPane(ACorbitTransferableSetupPane<?> pnlSetup)
    {
        super(pnlSetup);
    }

    @Override
    protected RESTParameterRow createRow(DynamicRowList<RESTParameterRow> view)
    {
        // The view argument is ignored, so each added row gets its own default empty model.
        return new RESTParameterRow();
    }

    @Override
    protected String getTransferName(TransferableInputNode input)
    {
        // Labels the transfer with the localized parameter-name text plus the row's key, e.g. key
        // "id" gives "<label> [id]". The cast requires the input node to wrap a RESTParameterRow.
        return TextUtil.get("parameterName") + " [" + ((RESTParameterRow) input.getInputNode().getNode()).getKey() + "]";
    }

    @Override
    protected String getTransferRowPrefix()
    {
        return "parametername.";
    }

    @Override
    protected Node getTransferSourceNode(RESTParameterRow row)
    {
        return row.getInputValue();
    }
}
