/*
 * Supplies result-bucket rows to the transferable row list base class, with a fixed transfer-key
 * prefix. Transfers are named by the row's key: key "id" gives the text for "bucket" followed by "
 * [id]". Only the row's value field, not the whole row, serves as the transfer source.
 */
package se.obmevo.corbit.client;

import javafx.scene.Node;

import se.obmevo.fx.DynamicRowList;
import se.obmevo.util.TextUtil;

public class DatabaseQueryResultBucketListPane extends ATransferableDynamicRowList<DatabaseResultBucketRow>
{

   public DatabaseQueryResultBucketListPane(ACorbitTransferableSetupPane<?> pnlSetup)
   {
      super(pnlSetup);
   }

   @Override
   protected DatabaseResultBucketRow createRow(DynamicRowList<DatabaseResultBucketRow> view)
   {
      return new DatabaseResultBucketRow();
   }

   @Override
   protected String getTransferName(TransferableInputNode input)
   {
      return TextUtil.get("bucket") + " [" + ((DatabaseResultBucketRow)input.getInputNode().getNode()).getKey() + "]";
   }

   @Override
   protected String getTransferRowPrefix()
   {
      return "database-query-result-bucket.";
   }

   @Override
   protected Node getTransferSourceNode(DatabaseResultBucketRow row)
   {
      return row.getInputValue();
   }

}
