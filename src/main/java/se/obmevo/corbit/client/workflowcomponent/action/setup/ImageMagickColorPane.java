/*
 * Edits the color part of an ActionImageMagickModel. importData fills the controls from a model
 * and exportData writes them back. Clearing reuses importData with no model, so the cleared state
 * and the null-model defaults are the same. Each control reports edits to the pane's invalidation
 * listener.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import se.obmevo.corbit.client.ColorspaceComboBox;
import se.obmevo.corbit.client.ImageMagickProfileDitherComboBox;
import se.obmevo.corbit.client.ImageMagickProfileIntentComboBox;
import se.obmevo.corbit.common.wcomponent.action.ActionImageMagickModel;
import se.obmevo.fx.AChangePane;
import se.obmevo.fx.BToggleSwitch;
import se.obmevo.fx.control.BrowseTextField;
import se.obmevo.util.TextUtil;

/**
 * Color settings: colorspace, rendering intent, input and output ICC profiles, black point
 * compensation and dither.
 */
public class ImageMagickColorPane extends AChangePane
{
	private final ColorspaceComboBox mcmbColorspace = new ColorspaceComboBox();
	private final ImageMagickProfileIntentComboBox mcmbIntent = new ImageMagickProfileIntentComboBox();
	private final BrowseTextField mtfICCInput = new BrowseTextField(TextUtil.get("prompt-iccInput"));
	private final BrowseTextField mtfICCOutput = new BrowseTextField(TextUtil.get("prompt-iccOutput"));
	private final BToggleSwitch mtoggleBlackPoint = new BToggleSwitch();
	private final ImageMagickProfileDitherComboBox mcmbDither = new ImageMagickProfileDitherComboBox();

	public ImageMagickColorPane()
	{
		GridPane pnl = new GridPane();
		pnl.getStyleClass().add("grid-content");
		pnl.setMaxWidth(Double.MAX_VALUE);
		// Both ICC path fields pick files, take spare width and report text edits.
		for (BrowseTextField tf : new BrowseTextField[] { mtfICCInput, mtfICCOutput })
		{
			tf.setFileSelector(true);
			GridPane.setHgrow(tf, Priority.ALWAYS);
			tf.textProperty().addListener(getInvalidationListener());
		}
		mtfICCInput.setPromptText(TextUtil.get("prompt-iccInput"));
		mtfICCOutput.setPromptText(TextUtil.get("prompt-iccOutput"));
		mtoggleBlackPoint.setText(TextUtil.get("blackPointCompensation"));
		mcmbColorspace.valueProperty().addListener(getInvalidationListener());
		mcmbIntent.valueProperty().addListener(getInvalidationListener());
		mtoggleBlackPoint.selectedProperty().addListener(getInvalidationListener());
		mcmbDither.valueProperty().addListener(getInvalidationListener());

		int iRow = 0;
		pnl.addRow(iRow++, new Label(TextUtil.get("colorspace")), mcmbColorspace);
		pnl.addRow(iRow++, new Label(TextUtil.get("profile")), mcmbIntent);
		pnl.addRow(iRow++, new Label(TextUtil.get("icc")), mtfICCInput);
		// The output ICC field and the black point switch go in the value column under the ICC
		// row, with no label of their own.
		pnl.add(mtfICCOutput, 1, iRow++);
		pnl.add(mtoggleBlackPoint, 1, iRow++);
		pnl.addRow(iRow++, new Label(TextUtil.get("dither")), mcmbDither);
		getChildren().add(pnl);
	}

	@Override
	protected void clearImpl()
	{
		importData(null);
	}

	public void exportData(ActionImageMagickModel pMod)
	{
		// An empty selection in any of the three combo boxes is stored as an empty string, the
		// same value importData passes when there is no model.
		pMod.setColorspace(mcmbColorspace.getValue() == null ? "" : mcmbColorspace.getValue().getValue());
		pMod.setProfileIntent(mcmbIntent.getValue() == null ? "" : mcmbIntent.getValue().getValue());
		pMod.setICCInputFilePath(mtfICCInput.getText());
		pMod.setICCOutputFilePath(mtfICCOutput.getText());
		pMod.setBlackPointCompensation(mtoggleBlackPoint.isSelected());
		pMod.setProfileDither(mcmbDither.getValue() == null ? "" : mcmbDither.getValue().getValue());
	}

	/**
	 * A null model shows the defaults: no change of colorspace, intent or dither and no profiles.
	 */
	public void importData(ActionImageMagickModel pMod)
	{
		// With no model, the colorspace, intent and dither boxes are each given an empty string.
		mcmbColorspace.setColorspace(pMod == null ? "" : pMod.getColorspace());
		mcmbIntent.setIntent(pMod == null ? "" : pMod.getProfileIntent());
		mtfICCInput.setText(pMod == null ? "" : pMod.getICCInputFilePath());
		mtfICCOutput.setText(pMod == null ? "" : pMod.getICCOutputFilePath());
		// Black point compensation is off when there is no model.
		mtoggleBlackPoint.setSelected(pMod != null && pMod.isBlackPointCompensation());
		mcmbDither.setDither(pMod == null ? "" : pMod.getProfileDither());
	}
}
