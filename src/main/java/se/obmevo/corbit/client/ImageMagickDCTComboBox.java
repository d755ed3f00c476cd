/*
 * Combo box for choosing an ImageMagick DCT method, with a localized name for each option and NONE
 * listed first.
 */
package se.obmevo.corbit.client;

import se.obmevo.ImageMagickDCT;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.util.TextUtil;

public class ImageMagickDCTComboBox extends BComboBox<ImageMagickDCT>
{
	public ImageMagickDCTComboBox()
	{
		super();
		
		cellLeftProperty().set(TextUtil.get("dct"));
		setPromptText(TextUtil.get("prompt-selectDct"));
		
		getItems().addAll(ImageMagickDCT.values());
		// Removing NONE and reinserting it at index 0 puts it at the top without listing it twice;
		// the other constants keep their declared order.
		getItems().remove(ImageMagickDCT.NONE);
		getItems().add(0, ImageMagickDCT.NONE);
	}
	
	public void setDCT(String value)
	{
		for(ImageMagickDCT item : getItems())
		{
			// Matches on each item's value string; when nothing matches, including when the
			// argument is null, the selection stays unchanged.
			if(item.getValue().equals(value))
			{
				setValue(item);
				break;
			}
		}
	}

	@Override
	protected void updateItemImpl(BListCell<ImageMagickDCT> cell, ImageMagickDCT item, boolean empty)
	{
		super.updateItemImpl(cell, item, empty);

		if(item != null && !empty)
		{
			switch(item)
			{
			case FAST:
				cell.setText(TextUtil.get("dctFast"));
				break;
			case FLOAT:
				cell.setText(TextUtil.get("dctFloat"));
				break;
			case INT:
				cell.setText(TextUtil.get("dctInt"));
				break;
			case NONE:
				cell.setText(TextUtil.get("none"));
				break;
			// Any other constant keeps the text set by the base cell.
			default:
				break;
			}
		}else cell.setGraphic(null);
	}
}
