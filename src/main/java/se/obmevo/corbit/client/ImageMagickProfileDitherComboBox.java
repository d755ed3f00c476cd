/*
 * Combo box offering every ImageMagickProfileDither constant, with NONE first, selectable by the
 * constant's string value and displayed by that value, or by the text under key "none" for NONE.
 */
package se.obmevo.corbit.client;

import se.obmevo.ImageMagickProfileDither;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.util.TextUtil;

public class ImageMagickProfileDitherComboBox extends BComboBox<ImageMagickProfileDither>
{
  public ImageMagickProfileDitherComboBox()
  {
	super();
	
	getItems().addAll(ImageMagickProfileDither.values());
	// Removing NONE and reinserting it at index 0 puts it first wherever it is declared in the
	// enum.
	getItems().remove(ImageMagickProfileDither.NONE);
	
	getItems().add(0, ImageMagickProfileDither.NONE);
  }


  public void setDither(String stDither)
  {
	for (ImageMagickProfileDither mtDither : getItems())
	{
	  // Match is exact and case-sensitive; with no match the current selection stays unchanged.
	  if (mtDither.getValue().equals(stDither))
	  {
		setValue(mtDither);
		break;
	  }
	}
  }


  @Override
  protected void updateItemImpl(	BListCell<ImageMagickProfileDither>	cell,
								ImageMagickProfileDither			item,
								boolean								blEmpty)
  {
	super.updateItemImpl(cell, item, blEmpty);
	
	if (item != null && !blEmpty)
	{
	  switch (item)
	  {
		case NONE:
		  cell.setText(TextUtil.get("none"));
		break;
		
		default:
		  cell.setText(item.getValue());
		break;
	  }
	}
	else
	{
	  cell.setGraphic(null);
	}
  }
}
