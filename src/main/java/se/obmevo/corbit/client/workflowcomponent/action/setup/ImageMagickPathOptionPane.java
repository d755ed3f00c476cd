/*
 * Edits the crop clipping path of an ActionImageMagickModel. The text goes into the model
 * unchanged, and a null model shows an empty field.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.wcomponent.action.ActionImageMagickModel;
import se.obmevo.fx.AChangePane;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.TextUtil;

/**
 * The name of the clipping path the image is cropped to; empty crops nothing.
 */
public class ImageMagickPathOptionPane extends AChangePane
{
	/**
	 * The field offers the full client macro list, so the path name can be built from macros.
	 */
	private final MacroTextField mtfClippingPath = new MacroTextField(CorbitClientUtil.getMacroListFull());

	public ImageMagickPathOptionPane()
	{
		GridPane pnl = new GridPane();
		pnl.getStyleClass().add("grid-content");
		pnl.setMaxWidth(Double.MAX_VALUE);
		GridPane.setHgrow(mtfClippingPath, Priority.ALWAYS);
		mtfClippingPath.textProperty().addListener(getInvalidationListener());
		pnl.addRow(0, new Label(TextUtil.get("clippingPath")), mtfClippingPath);
		getChildren().add(pnl);
	}

	@Override
	protected void clearImpl()
	{
		mtfClippingPath.clear();
	}

	public void exportData(ActionImageMagickModel pMod)
	{
		// The text is stored as typed, without trimming.
		pMod.setCropClippingPath(mtfClippingPath.getText());
	}

	public void importData(ActionImageMagickModel pMod)
	{
		mtfClippingPath.setText(pMod == null ? "" : pMod.getCropClippingPath());
	}
}
