/*
 * Edits the output part of an ActionImageMagickModel. importData and exportData move values
 * between a model and the controls, and clearing calls importData with no model. Quality is typed
 * as text and parsed on export. The extent is kept as trimmed text and is never parsed. Every
 * control reports edits to the invalidation listener.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

import se.obmevo.corbit.client.FileSizeUnitComboBox;
import se.obmevo.corbit.client.ImageMagickDCTComboBox;
import se.obmevo.corbit.common.wcomponent.action.ActionImageMagickModel;
import se.obmevo.fx.AChangePane;
import se.obmevo.fx.BToggleSwitch;
import se.obmevo.core.FileSizeUnit;
import se.obmevo.util.TextUtil;

/**
 * Output settings: quality, antialias and, for JPEG, the DCT method, optimized coding and a target
 * file size (extent) with its unit.
 */
public class ImageMagickOutputPane extends AChangePane
{
	private final TextField mtfQuality = new TextField();
	private final BToggleSwitch mtoggleAntialias = new BToggleSwitch();
	private final ImageMagickDCTComboBox mcmbDCT = new ImageMagickDCTComboBox();
	private final BToggleSwitch mtoggleOptimized = new BToggleSwitch();
	private final TextField mtfExtent = new TextField();
	private final FileSizeUnitComboBox mcmbExtentUnit = new FileSizeUnitComboBox();

	public ImageMagickOutputPane()
	{
		GridPane pnl = new GridPane();
		pnl.getStyleClass().add("grid-content");
		pnl.setMaxWidth(Double.MAX_VALUE);
		mtfQuality.setPrefColumnCount(4);
		mtfExtent.setPrefColumnCount(6);
		mtoggleAntialias.setText(TextUtil.get("antialias"));
		mtoggleOptimized.setText(TextUtil.get("optimized"));
		mtfQuality.textProperty().addListener(getInvalidationListener());
		mtoggleAntialias.selectedProperty().addListener(getInvalidationListener());
		mcmbDCT.valueProperty().addListener(getInvalidationListener());
		mtoggleOptimized.selectedProperty().addListener(getInvalidationListener());
		mtfExtent.textProperty().addListener(getInvalidationListener());
		mcmbExtentUnit.valueProperty().addListener(getInvalidationListener());

		int iRow = 0;
		pnl.addRow(iRow++, new Label(TextUtil.get("quality")), mtfQuality);
		pnl.add(mtoggleAntialias, 1, iRow++);
		// A heading that spans both columns marks the rows below it as JPEG settings.
		pnl.add(new Label(TextUtil.get("jpeg")), 0, iRow++, 2, 1);
		pnl.addRow(iRow++, new Label(TextUtil.get("dct")), mcmbDCT);
		pnl.add(mtoggleOptimized, 1, iRow++);
		pnl.addRow(iRow++, new Label(TextUtil.get("restrictionFileSize")), new HBox(8, mtfExtent, mcmbExtentUnit));
		getChildren().add(pnl);
	}

	@Override
	protected void clearImpl()
	{
		importData(null);
	}

	/**
	 * A quality that is not a number is stored as 100.
	 */
	public void exportData(ActionImageMagickModel pMod)
	{
		int iQuality = 100;
		try
		{
			// Spaces are trimmed, so " 85" gives 85; an empty field or "high" gives 100.
			iQuality = Integer.parseInt(mtfQuality.getText().trim());
		}
		catch (NumberFormatException e)
		{
			// not a number, keep the default
		}
		pMod.setQuality(iQuality);
		pMod.setAntialias(mtoggleAntialias.isSelected());
		// No DCT selection is stored as an empty string.
		pMod.setJpegDCT(mcmbDCT.getValue() == null ? "" : mcmbDCT.getValue().getValue());
		pMod.setJpegOptimized(mtoggleOptimized.isSelected());
		pMod.setJpegExtent(mtfExtent.getText().trim());
		// When no unit is chosen, KB is stored.
		pMod.setJpegExtentUnit((mcmbExtentUnit.getValue() == null ? FileSizeUnit.KB : mcmbExtentUnit.getValue()).getValue());
	}

	public void importData(ActionImageMagickModel pMod)
	{
		// With no model the controls show quality 100 and unit KB, the same defaults exportData
		// falls back to, so a cleared pane exports those values.
		mtfQuality.setText(pMod == null ? "100" : "" + pMod.getQuality());
		mtoggleAntialias.setSelected(pMod != null && pMod.isAntialias());
		mcmbDCT.setDCT(pMod == null ? "" : pMod.getJpegDCT());
		mtoggleOptimized.setSelected(pMod != null && pMod.isJpegOptimized());
		mtfExtent.setText(pMod == null ? "" : pMod.getJpegExtent());
		mcmbExtentUnit.setUnit(pMod == null ? FileSizeUnit.KB.getValue() : pMod.getJpegExtentUnit());
	}
}
