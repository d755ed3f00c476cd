/*
 * Combo box offering the AUTO, ASCII and BINARY transfer types with AUTO preselected, and showing
 * each type by its localized label.
 */
package se.obmevo.corbit.client;

import se.obmevo.core.ftp.FTPTransferType;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.util.TextUtil;

public class FTPTransferTypeComboBox extends BComboBox<FTPTransferType>
{
  public FTPTransferTypeComboBox()
  {
    getItems().add(FTPTransferType.AUTO);
    getItems().add(FTPTransferType.ASCII);
    getItems().add(FTPTransferType.BINARY);
    setValue(FTPTransferType.AUTO);
  }



  @Override
  protected void updateItemImpl(BListCell<FTPTransferType> cell,
      FTPTransferType item, boolean empty)
  {
    super.updateItemImpl(cell, item, empty);
    if (!empty)
    {
      String strText = "";
      // Empty cells keep whatever the base class set; any other transfer type gets empty text.
      switch (item)
      {
        case AUTO:
          strText = TextUtil.get("ftpTransferType-auto");
          break;
        case ASCII:
          strText = TextUtil.get("ftpTransferType-ascii");
          break;
        case BINARY:
          strText = TextUtil.get("ftpTransferType-binary");
          break;
        default:
          break;

      }
      cell.setText(strText);
    }

  }
}
