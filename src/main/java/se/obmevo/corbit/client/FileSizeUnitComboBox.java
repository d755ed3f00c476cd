/*
 * Combo box for choosing a file size unit among bytes, KB, MB and GB. The selection can also be
 * set from a unit name through setUnit, and each unit is shown by a localized label.
 */
package se.obmevo.corbit.client;

import se.obmevo.core.FileSizeUnit;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.util.TextUtil;

public class FileSizeUnitComboBox extends BComboBox<FileSizeUnit>
{
  public FileSizeUnitComboBox()
  {
    getItems().add(FileSizeUnit.BYTE);
    getItems().add(FileSizeUnit.KB);
    getItems().add(FileSizeUnit.MB);
    getItems().add(FileSizeUnit.GB);
  }

  public void setUnit(String strUnit)
  {
    // Parsing is left to FileSizeUnit.parse, and whatever it returns becomes the selection.
    FileSizeUnit item = FileSizeUnit.parse(strUnit);
    setValue(item);
  }



  @Override
  protected void updateItemImpl(BListCell<FileSizeUnit> cell, FileSizeUnit item, boolean empty)
  {
    super.updateItemImpl(cell, item, empty);
    if (item != null && !empty)
    {
      switch (item)
      {
        case BYTE:
          cell.setText(TextUtil.get("fileSizeUnitByte"));
          break;
        case KB:
          cell.setText(TextUtil.get("fileSizeUnitKB"));
          break;
        case MB:
          cell.setText(TextUtil.get("fileSizeUnitMB"));
          break;
        case GB:
          cell.setText(TextUtil.get("fileSizeUnitGB"));
          break;
        default:
          break;

      }
    }
    else
    {
      // For empty or null items only the graphic is cleared; the text stays as the base class left
      // it.
      cell.setGraphic(null);
    }
    
  }

}
