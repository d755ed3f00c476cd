/*
 * Row list of BucketRow entries inside a transferable setup pane, always offering at least one
 * row. It watches each row's key property for changes, takes each row's input value as the node a
 * transfer starts from, and names transfers after the bucket key.
 */
package se.obmevo.corbit.client;

import javafx.beans.value.ChangeListener;
import javafx.scene.Node;

import se.obmevo.fx.DynamicRowList;
import se.obmevo.util.TextUtil;

public class BucketListPane extends ATransferableDynamicRowList<BucketRow> {
  public BucketListPane(ACorbitTransferableSetupPane<?> pnlSetup) {
    super(pnlSetup);
    setMinRowCount(1);
  }

  @Override
  protected void addRowListener(BucketRow row, ChangeListener<Object> listenerRowChanged) {
    row.keyProperty().addListener(listenerRowChanged);
  }

  @Override
  protected BucketRow createRow(DynamicRowList<BucketRow> view) {
    return new BucketRow();
  }

  @Override
  protected String getTransferName(TransferableInputNode input) {
    // The input node is cast to BucketRow; a key of "a" gives the localized bucket label followed
    // by " [a]".
    return TextUtil.get("bucket") + " [" + ((BucketRow)input.getInputNode().getNode()).getKey() + "]";
  }

  @Override
  protected String getTransferRowPrefix() {
    // Prefix that the base class joins with row data for transfer names.
    return "bucket.";
  }

  @Override
  protected Node getTransferSourceNode(BucketRow row) {
    return row.getInputValue();
  }

  @Override
  protected void removeRowListener(BucketRow row, ChangeListener<Object> listenerRowChanged) {
    row.keyProperty().removeListener(listenerRowChanged);
  }
}
