/*
 * Supplies procedure-parameter rows to the transferable row list base class. Each new row is an
 * empty DatabaseProcedureParameterRow, transfer keys take a fixed prefix, and the whole row serves
 * as the transfer source node.
 */
package se.obmevo.corbit.client;

import javafx.scene.Node;

import se.obmevo.fx.DynamicRowList;
import se.obmevo.util.TextUtil;

public class DatabaseProcedureParameterListPane extends ATransferableDynamicRowList<DatabaseProcedureParameterRow>
{

   public DatabaseProcedureParameterListPane(ACorbitTransferableSetupPane<?> pnlSetup)
   {
      super(pnlSetup);
   }

   @Override
   protected DatabaseProcedureParameterRow createRow(DynamicRowList<DatabaseProcedureParameterRow> view)
   {
      return new DatabaseProcedureParameterRow();
   }

   @Override
   protected String getTransferName(TransferableInputNode input)
   {
      // Casts the wrapped node to a procedure-parameter row. For the row at index 3, the name is
      // the text for key "parameter" followed by " 3".
      return TextUtil.get("parameter") + " " + ((DatabaseProcedureParameterRow)input.getInputNode().getNode()).getIndex();
   }

   @Override
   protected String getTransferRowPrefix()
   {
      return "database-procedure-parameter.";
   }

   @Override
   protected Node getTransferSourceNode(DatabaseProcedureParameterRow row)
   {
      return row;
   }

}
