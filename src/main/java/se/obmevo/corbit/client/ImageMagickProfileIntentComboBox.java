/*
 * Combo box offering every ImageMagickProfileIntent constant with NONE first; it selects a
 * constant by its string value and labels each cell with text looked up under a key chosen per
 * constant.
 */
package se.obmevo.corbit.client;

import se.obmevo.ImageMagickProfileIntent;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.util.TextUtil;

public class ImageMagickProfileIntentComboBox extends BComboBox<ImageMagickProfileIntent>
{
  public ImageMagickProfileIntentComboBox()
  {
	super();
	
	getItems().addAll(ImageMagickProfileIntent.values());
	getItems().remove(ImageMagickProfileIntent.NONE);
	
	// NONE is removed and re-added at index 0 so it always heads the list, whatever the enum
	// order.
	getItems().add(0, ImageMagickProfileIntent.NONE);
  }


  public void setIntent(String stIntent)
  {
	for (ImageMagickProfileIntent mtIntent : getItems())
	{
	  // An unmatched string, including null, leaves the current value as it was.
	  if (mtIntent.getValue().equals(stIntent))
	  {
		setValue(mtIntent);
		break;
	  }
	}
  }


  @Override
  protected void updateItemImpl(BListCell<ImageMagickProfileIntent> cell, ImageMagickProfileIntent item, boolean blEmpty)
  {
	super.updateItemImpl(cell, item, blEmpty);
	
	if (item != null && !blEmpty)
	{
	  // There is no default branch, so a constant without a case here gets no text set by this
	  // method.
	  switch (item)
	  {
		case ABSOLUTE:
		  cell.setText(TextUtil.get("renderingIntent-absolute"));
		break;

		case NONE:
		  cell.setText(TextUtil.get("none"));
		break;

		case PERCEPTUAL:
		  cell.setText(TextUtil.get("renderingIntent-perceptual"));
		break;

		case RELATIVE:
		  cell.setText(TextUtil.get("renderingIntent-relative"));
		break;

		case SATURATION:
		  cell.setText(TextUtil.get("renderingIntent-saturation"));
		break;
	  }
	}
	else
	{
	  cell.setGraphic(null);
	}
  }
}
