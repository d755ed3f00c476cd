/*
 * Combo box for ImageMagickResizeFilter constants, with NONE placed first, plus a label and prompt
 * text fetched through TextUtil. setFilter selects the constant whose string value equals the
 * given one, and cells show that value, or the "none" text for NONE.
 */
package se.obmevo.corbit.client;

import se.obmevo.ImageMagickResizeFilter;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.util.TextUtil;

public class ImageMagickResizeFilterComboBox extends BComboBox<ImageMagickResizeFilter>
{
  /**
   * Constructor.
   */
  public ImageMagickResizeFilterComboBox()
  {
	super();
	
	// The label key "resizeFilter" and the prompt key "prompt-resizeFilter" are both resolved
	// through TextUtil once, at construction.
	cellLeftProperty().set(TextUtil.get("resizeFilter"));
	setPromptText(TextUtil.get("prompt-resizeFilter"));
	
	getItems().addAll(ImageMagickResizeFilter.values());
	getItems().remove(ImageMagickResizeFilter.NONE);
	
	// Reinserting NONE at index 0 keeps it at the top regardless of its position in values().
	getItems().add(0, ImageMagickResizeFilter.NONE);
  }


  /**
   * Set the filter.
   * 
   * @param stFilter
   */
  public void setFilter(String stFilter)
  {
	for (ImageMagickResizeFilter mtType : getItems())
	{
	  // If several constants shared a value, the first in list order would win because the loop
	  // breaks on the first match.
	  if (mtType.getValue().equals(stFilter))
	  {
		setValue(mtType);
		break;
	  }
	}
  }


  /*
   * (non-Javadoc)
   * 
   * @see se.obmevo.fx.BComboBox#updateItemImpl(se.obmevo.fx.BListCell, java.lang.Object,
   * boolean)
   */
  @Override
  protected void updateItemImpl(	BListCell<ImageMagickResizeFilter>	cell,
								ImageMagickResizeFilter				item,
								boolean								blEmpty)
  {
	super.updateItemImpl(cell, item, blEmpty);
	
	if (item != null && !blEmpty)
	{
	  switch (item)
	  {
		// NONE shows the "none" text; every other constant shows its own value string rather than
		// a looked-up label.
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
