/*
 * Builds the setup pane for an image-processing action, splitting its options over five tabs:
 * size, color, output, clipping path and extra parameters. Each tab holds its own subpane, which
 * reads its part of ActionImageMagickModel in dataModelChanged and writes it back in
 * updateToDataModel. Each subpane's latestChangeTimeProperty feeds the inherited invalidation
 * listener, so an edit in any tab marks the action as changed.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.Arrays;
import java.util.List;

import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import se.obmevo.corbit.client.workflowcomponent.action.ClientActionImageMagickModel;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.wcomponent.action.ActionImageMagickModel;
import se.obmevo.util.TextUtil;

public class ActionImageMagickPane extends AActionSetupPane
{
	private TabPane mtbp;
	private ImageMagickSizePane mpnlSize;
	private ImageMagickColorPane mpnlColor;
	private ImageMagickOutputPane mpnlOutputOption;
	private ImageMagickPathOptionPane mpnlClippingPathOption;
	private ImageMagickAdvancedPane mpnlAdvancedOption;

	@Override
	public AWorkflowActionModel createModel(){ return new ClientActionImageMagickModel(); }

	@Override
	protected void dataModelChanged(AWorkflowActionModel mod)
	{
		// Every subpane imports from the same model object; the superclass runs only after all
		// five are loaded.
		getPaneSize().importData((ActionImageMagickModel)mod);
		getPaneColor().importData((ActionImageMagickModel)mod);
		getPaneOutputOptions().importData((ActionImageMagickModel)mod);
		getPaneClippingPath().importData((ActionImageMagickModel)mod);
		getPaneAdvanced().importData((ActionImageMagickModel)mod);

		super.dataModelChanged(mod);
	}

	@Override
	protected void fillContent(Pane pnlContent)
	{
		pnlContent.getChildren().addAll(
			getNameAndDescription(),
			getPaneSource(),
			getTab(),
			getPaneDestination());

		// The tab pane takes the vertical space left over between the source and destination
		// panes.
		VBox.setVgrow(getTab(), Priority.ALWAYS);
	}

	@Override
	protected String getDefaultNameFromUI()
	{
		return TextUtil.get("imageProcessing");
	}

	private ImageMagickAdvancedPane getPaneAdvanced()
	{
		if (mpnlAdvancedOption == null)
		{
			mpnlAdvancedOption = new ImageMagickAdvancedPane();
			// An edit in this subpane marks the whole action as changed; each subpane getter below
			// wires its pane the same way.
			mpnlAdvancedOption.latestChangeTimeProperty().addListener(getInvalidationListener());
		}

		return mpnlAdvancedOption;
	}

	private ImageMagickPathOptionPane getPaneClippingPath()
	{
		if (mpnlClippingPathOption == null)
		{
			mpnlClippingPathOption = new ImageMagickPathOptionPane();
			mpnlClippingPathOption.latestChangeTimeProperty().addListener(getInvalidationListener());
		}

		return mpnlClippingPathOption;
	}

	private ImageMagickColorPane getPaneColor()
	{
		if (mpnlColor == null)
		{
			mpnlColor = new ImageMagickColorPane();
			mpnlColor.latestChangeTimeProperty().addListener(getInvalidationListener());
		}

		return mpnlColor;
	}

	private ImageMagickOutputPane getPaneOutputOptions()
	{
		if (mpnlOutputOption == null)
		{
			mpnlOutputOption = new ImageMagickOutputPane();
			mpnlOutputOption.latestChangeTimeProperty().addListener(getInvalidationListener());
		}

		return mpnlOutputOption;
	}

	private ImageMagickSizePane getPaneSize()
	{
		if (mpnlSize == null)
		{
			mpnlSize = new ImageMagickSizePane();
			mpnlSize.latestChangeTimeProperty().addListener(getInvalidationListener());
		}

		return mpnlSize;
	}

	@Override
	public List<String> getSupportedClassIDs() { return Arrays.asList("system.action.imageMagick"); }

	private TabPane getTab()
	{
		if (mtbp == null)
		{
			mtbp = new TabPane();

			// Each subpane is wrapped by the inherited createScroll, and no tab can be closed, so
			// all five option groups always remain available.
			Tab tabSize = new Tab(TextUtil.get("sizeAndResolution"), createScroll(getPaneSize()));
			tabSize.setClosable(false);
			mtbp.getTabs().add(tabSize);

			Tab tabColor = new Tab(TextUtil.get("color"), createScroll(getPaneColor()));
			tabColor.setClosable(false);
			mtbp.getTabs().add(tabColor);

			Tab tabOutput = new Tab(TextUtil.get("output"), createScroll(getPaneOutputOptions()));
			tabOutput.setClosable(false);
			mtbp.getTabs().add(tabOutput);

			Tab tabClippingPath = new Tab(TextUtil.get("clippingPath"), createScroll(getPaneClippingPath()));
			tabClippingPath.setClosable(false);
			mtbp.getTabs().add(tabClippingPath);

			Tab tabAdvanced = new Tab(TextUtil.get("extraParameters"), createScroll(getPaneAdvanced()));
			tabAdvanced.setClosable(false);
			mtbp.getTabs().add(tabAdvanced);
		}

		return mtbp;
	}

	@Override
	protected void updateToDataModel(AWorkflowActionModel mod)
	{
		// Export order matches import order; each subpane writes only its own part of the model.
		getPaneSize().exportData((ActionImageMagickModel)mod);
		getPaneColor().exportData((ActionImageMagickModel)mod);
		getPaneOutputOptions().exportData((ActionImageMagickModel)mod);
		getPaneClippingPath().exportData((ActionImageMagickModel)mod);
		getPaneAdvanced().exportData((ActionImageMagickModel)mod);

		super.updateToDataModel(mod);
	}
}
