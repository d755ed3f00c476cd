/*
 * Combo box offering the FTP, SFTP and FTPS connection types in that order, with a localized
 * prompt shown while nothing is chosen, and labelling each type with its localized name.
 */
package se.obmevo.corbit.client;

import se.obmevo.core.ftp.FTPConnectionType;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.util.TextUtil;

public class FTPConnectionTypeComboBox extends BComboBox<FTPConnectionType>
{
  public FTPConnectionTypeComboBox()
  {
    getItems().add(FTPConnectionType.FTP);
    getItems().add(FTPConnectionType.SFTP);
    getItems().add(FTPConnectionType.FTPS);
    setPromptText(TextUtil.get("ftpConnectionTypePrompt"));
  }



  @Override
  protected void updateItemImpl(BListCell<FTPConnectionType> cell, 
      FTPConnectionType item, boolean empty)
  {
    super.updateItemImpl(cell, item, empty);
    if (!empty )
    {
      String strText = "";
      // Only non-empty cells are relabelled here; the default branch gives empty text to any other
      // type.
      switch (item)
      {
        case FTP:
          strText = TextUtil.get("ftp");
          break;
        case FTPS:
          strText = TextUtil.get("ftps");
          break;
        case SFTP:
          strText = TextUtil.get("sftp");
          break;
        default:
          break;
      
      }
      cell.setText(strText);
    }
  }
}
