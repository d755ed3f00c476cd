/*
 * List of REST header rows that plugs into the transferable row list of a setup pane, each row
 * being a key with a value input that serves as its transfer source.
 */
package se.obmevo.corbit.client;

import javafx.scene.Node;

import se.obmevo.fx.DynamicRowList;
import se.obmevo.util.TextUtil;

public class RESTHeaderListPane extends ATransferableDynamicRowList<RESTHeaderRow> {

    public RESTHeaderListPane(ACorbitTransferableSetupPane<?> pnlSetup) {
        super(pnlSetup);
    }
    
    @Override
    protected RESTHeaderRow createRow(DynamicRowList<RESTHeaderRow> view) {
        return new RESTHeaderRow();
    }

    @Override
    protected String getTransferName(TransferableInputNode input) {
        // Label such as the localized header name followed by the key in brackets, for example key
        // Accept gives "… [Accept]".
        return new StringBuilder(String.valueOf(TextUtil.get("headerName"))).append(" [").append(((RESTHeaderRow) input.getInputNode().getNode()).getKey()).append("]").toString();
    }

    @Override
    protected String getTransferRowPrefix() {
        // Prefix that marks this list's rows among transfer names.
        return "headername.";
    }

    @Override
    protected Node getTransferSourceNode(RESTHeaderRow row) {
        return row.getInputValue();
    }
}
