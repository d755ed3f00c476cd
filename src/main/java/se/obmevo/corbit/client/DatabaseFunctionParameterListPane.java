/*
 * Dynamic list of function parameter rows for a transferable setup pane: it creates blank
 * DatabaseFunctionParameterRow instances, names each for transfer, and uses the row itself as the
 * drag source.
 */
package se.obmevo.corbit.client;

import javafx.scene.Node;

import se.obmevo.fx.DynamicRowList;
import se.obmevo.util.TextUtil;

public class DatabaseFunctionParameterListPane extends ATransferableDynamicRowList<DatabaseFunctionParameterRow> {

	public DatabaseFunctionParameterListPane(ACorbitTransferableSetupPane<?> pnlSetup) {
		super(pnlSetup);
	}

	@Override
	protected DatabaseFunctionParameterRow createRow(DynamicRowList<DatabaseFunctionParameterRow> view) {
		return new DatabaseFunctionParameterRow();
	}

	@Override
	protected String getTransferName(TransferableInputNode input) {
		// With row index 2 the name is the localized "parameter" text followed by " 2".
		return new StringBuilder(String.valueOf(TextUtil.get("parameter"))).append(" ").append(((DatabaseFunctionParameterRow) input.getInputNode().getNode()).getIndex()).toString();
	}

	@Override
	protected String getTransferRowPrefix() {
		return "database-function-parameter.";
	}

	@Override
	protected Node getTransferSourceNode(DatabaseFunctionParameterRow row) {
		return row;
	}

}
