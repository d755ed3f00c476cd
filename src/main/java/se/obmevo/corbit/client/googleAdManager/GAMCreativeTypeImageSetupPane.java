/*
 * Builds and runs the setup form for an image creative. updateContentImpl lays the controls into a
 * parent grid, dataModelChanged fills them from the task's stored setup XML, and
 * updateCreativeType writes them back into an image model. Each getter creates its control on
 * first call and returns the same instance afterwards, so the constructor, the layout and the load
 * and save paths all work on one set of controls. The image source radio group swaps what a stack
 * pane shows: the remote URL field or the density choices. Every editable control feeds the
 * inherited invalidation listener.
 */
package se.obmevo.corbit.client.googleAdManager;

import com.google.api.ads.admanager.axis.v202111.ImageDensity;

import javafx.geometry.HPos;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.googleAdManager.GAMCreativeTypeGeneralModel;
import se.obmevo.corbit.common.googleAdManager.GAMCreativeTypeImageModel;
import se.obmevo.corbit.common.googleAdManager.GAMTaskAddCreativeToLineItem;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.TextUtil;

public class GAMCreativeTypeImageSetupPane extends AGAMCreativeTypeSetupPane {

	private Label mlblCreativeName;
	private MacroTextField mtfCreativeName;
	private Label mlblAdUnitSize;
	private MacroTextField mtfWidth, mtfHeight;
	private Label mlblX;
	private Label mlblImageFile;
	private ToggleGroup mgroupImageFile;
	private RadioButton mrbtnImageFileSourceFile, mrbtnImageFileRemote;
	private StackPane mpnlImageFileSetup;
	private Pane mpnlImageFileSetupSourceFile;
	private ToggleGroup mgroupDensity;
	private RadioButton mtoggleDensityOneToOne, mtoggleDensityTwoToOne, mtoggleDensityThreeToTwo;
	private Pane mpnlImageFileSetupRemote;
	private MacroTextField mtfImageFileRemoteURL;
	private GAMDestinationUrlTypeComboBox mcmbDestination;
	private MacroTextField mtfDestinationURL;

	public GAMCreativeTypeImageSetupPane() {
		super();

		getStyleClass().add("type-image");

		// Toggles are joined to their groups here rather than in the getters. From then on,
		// selecting an image source fires the group's listener, which swaps the setup pane.
		getRadioGroupImageFile().getToggles().add(getRadioImageFileSourceFile());
		getRadioGroupImageFile().getToggles().add(getRadioImageFileRemote());
		getRadioGroupDensity().getToggles().add(getToggleDensityOneToOne());
		getRadioGroupDensity().getToggles().add(getToggleDensityThreeToTwo());
		getRadioGroupDensity().getToggles().add(getToggleDensityTwoToOne());
	}

	@Override
	protected void clearImpl() {
		// Only the name and size fields are cleared. Image source, density, remote URL and
		// destination keep whatever values they had.
		getTextFieldCreativeName().clear();
		getTextFieldWidth().clear();
		getTextFieldHeight().clear();
	}

	@Override
	protected GAMCreativeTypeImageModel createCreativeType() {
		return new GAMCreativeTypeImageModel();
	}

	@Override
	public void dataModelChanged(GAMTaskAddCreativeToLineItem mod) {
		super.dataModelChanged(mod);

		// A fresh model is used only to parse the task's setup XML and read the values back out.
		// Nothing is stored from it.
		GAMCreativeTypeImageModel type = createCreativeType();
		type.setXML(mod.getCreativeTypeSetup());

		getTextFieldCreativeName().setText(type.getCreativeName());
		getTextFieldWidth().setText(type.getAdUnitWidth());
		getTextFieldHeight().setText(type.getAdUnitHeight());
		// A null or blank remote image counts as an uploaded source file. Any other text selects
		// remote, and the URL field is still filled below in either case.
		getRadioGroupImageFile().selectToggle(type.getRemoteImage() == null || type.getRemoteImage().isBlank() ?
				getRadioImageFileSourceFile() : getRadioImageFileRemote());
		getTextFieldImageFileRemoteURL().setText(type.getRemoteImage());

		// One-to-one is set first as the default. A later match overrides it because the toggle
		// group keeps a single selection. For example, with TWO_TO_ONE, one-to-one is selected
		// first and then deselected when two-to-one is selected.
		getToggleDensityOneToOne().setSelected(true);
		if (type.getImageDensity().equals(ImageDensity.THREE_TO_TWO)) {
			getToggleDensityThreeToTwo().setSelected(true);
		}
		if (type.getImageDensity().equals(ImageDensity.TWO_TO_ONE)) {
			getToggleDensityTwoToOne().setSelected(true);
		}

		// Selecting by value picks the matching destination type from the combo's fixed list.
		getComboDestination().getSelectionModel().select(type.getDestinationType());
		getTextFieldDestinationURL().setText(type.getDestinationURL());

		type = null;
	}

	private GAMDestinationUrlTypeComboBox getComboDestination() {
		if (mcmbDestination == null) {
			mcmbDestination = new GAMDestinationUrlTypeComboBox();
			// Changing the destination type notifies the same invalidation listener as the text
			// fields.
			mcmbDestination.valueProperty().addListener(getInvalidationListener());
		}
		return mcmbDestination;
	}

	protected Label getLabelCreativeName() {
		if (mlblCreativeName == null) {
			mlblCreativeName = new Label(TextUtil.get("GAMCreativeTypeImageName"));
		}
		return mlblCreativeName;
	}

	protected Label getLabelAdUnitSize() {
		if (mlblAdUnitSize == null) {
			mlblAdUnitSize = new Label(TextUtil.get("GAMTargetAdUnitSize"));
		}
		return mlblAdUnitSize;
	}

	protected Label getLabelImageFile() {
		if (mlblImageFile == null) {
			mlblImageFile = new Label(TextUtil.get("imageFile"));
		}
		return mlblImageFile;
	}

	protected Label getLabelX() {
		if (mlblX == null) {
			// Shown in the column between the width and height fields.
			mlblX = new Label("\u2715");
		}
		return mlblX;
	}

	private StackPane getPaneImageFileSetup() {
		if (mpnlImageFileSetup == null) {
			mpnlImageFileSetup = new StackPane();
		}
		return mpnlImageFileSetup;
	}

	private Pane getPaneImageFileSetupRemote() {
		if (mpnlImageFileSetupRemote == null) {
			// The remote pane holds only the URL field. It is built once and reused, so the typed
			// URL survives switching source back and forth.
			mpnlImageFileSetupRemote = new StackPane();
			mpnlImageFileSetupRemote.getChildren().add(getTextFieldImageFileRemoteURL());
		}
		return mpnlImageFileSetupRemote;
	}

	private Pane getPaneImageFileSetupSourceFile() {
		if (mpnlImageFileSetupSourceFile == null) {
			// The gaps are 8 pixels both ways, so the three density choices wrap onto new lines
			// when space runs out.
			mpnlImageFileSetupSourceFile = new FlowPane(8, 8);
			mpnlImageFileSetupSourceFile.getChildren().addAll(
					getToggleDensityOneToOne(),
					getToggleDensityThreeToTwo(),
					getToggleDensityTwoToOne()
			);
		}
		return mpnlImageFileSetupSourceFile;
	}

	private ToggleGroup getRadioGroupDensity() {
		if (mgroupDensity == null) {
			mgroupDensity = new ToggleGroup();
		}
		return mgroupDensity;
	}

	private ToggleGroup getRadioGroupImageFile() {
		if (mgroupImageFile == null) {
			mgroupImageFile = new ToggleGroup();
			// The stack pane is emptied and then given the pane matching the new toggle. If the
			// selection becomes null, it stays empty. Child panes are reused, so their control
			// states persist across switches.
			mgroupImageFile.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
				getPaneImageFileSetup().getChildren().clear();
				if (getRadioImageFileRemote().equals(newToggle)) {
					getPaneImageFileSetup().getChildren().add(getPaneImageFileSetupRemote());
				}
				if (getRadioImageFileSourceFile().equals(newToggle)) {
					getPaneImageFileSetup().getChildren().add(getPaneImageFileSetupSourceFile());
				}
			});
		}
		return mgroupImageFile;
	}

	private RadioButton getRadioImageFileRemote() {
		if (mrbtnImageFileRemote == null) {
			mrbtnImageFileRemote = new RadioButton();
			mrbtnImageFileRemote.setText(TextUtil.get("GAMCreativeTypeImageRemoteImage"));
			mrbtnImageFileRemote.selectedProperty().addListener(getInvalidationListener());
			// The cell is kept from stretching the radio button, which stays at natural width,
			// left aligned.
			GridPane.setFillWidth(mrbtnImageFileRemote, false);
			GridPane.setHalignment(mrbtnImageFileRemote, HPos.LEFT);
		}
		return mrbtnImageFileRemote;
	}

	private RadioButton getRadioImageFileSourceFile() {
		if (mrbtnImageFileSourceFile == null) {
			mrbtnImageFileSourceFile = new RadioButton();
			mrbtnImageFileSourceFile.setText(TextUtil.get("GAMCreativeTypeImageSourceFile"));
			mrbtnImageFileSourceFile.selectedProperty().addListener(getInvalidationListener());
			GridPane.setFillWidth(mrbtnImageFileSourceFile, false);
			GridPane.setHalignment(mrbtnImageFileSourceFile, HPos.LEFT);
		}
		return mrbtnImageFileSourceFile;
	}

	protected MacroTextField getTextFieldCreativeName() {
		if (mtfCreativeName == null) {
			// The field is given the full macro list, like every MacroTextField in this form.
			mtfCreativeName = new MacroTextField(CorbitClientUtil.getMacroListFull());
			mtfCreativeName.setPromptText(TextUtil.get("GAMCreativeTypeImageNameDefaultPrompt"));
			mtfCreativeName.textProperty().addListener(getInvalidationListener());
		}
		return  mtfCreativeName;
	}

	protected MacroTextField getTextFieldDestinationURL() {
		if (mtfDestinationURL == null) {
			mtfDestinationURL = new MacroTextField(CorbitClientUtil.getMacroListFull());
			mtfDestinationURL.setPromptText(TextUtil.get("GAMDestinationURLPrompt"));
			mtfDestinationURL.textProperty().addListener(getInvalidationListener());
		}
		return  mtfDestinationURL;
	}

	protected MacroTextField getTextFieldHeight() {
		if (mtfHeight == null) {
			mtfHeight = new MacroTextField(CorbitClientUtil.getMacroListFull());
			mtfHeight.setPromptText(TextUtil.get("height"));
			mtfHeight.textProperty().addListener(getInvalidationListener());
		}
		return mtfHeight;
	}

	protected MacroTextField getTextFieldImageFileRemoteURL() {
		if (mtfImageFileRemoteURL == null) {
			mtfImageFileRemoteURL = new MacroTextField(CorbitClientUtil.getMacroListFull());
			mtfImageFileRemoteURL.setPromptText(TextUtil.get("GAMCreativeTypeImageRemoteImageURLPrompt"));
			mtfImageFileRemoteURL.textProperty().addListener(getInvalidationListener());
		}
		return mtfImageFileRemoteURL;
	}

	protected MacroTextField getTextFieldWidth() {
		if (mtfWidth == null) {
			mtfWidth = new MacroTextField(CorbitClientUtil.getMacroListFull());
			mtfWidth.setPromptText(TextUtil.get("width"));
			mtfWidth.textProperty().addListener(getInvalidationListener());
		}
		return mtfWidth;
	}

	private RadioButton getToggleDensityOneToOne() {
		if (mtoggleDensityOneToOne == null) {
			mtoggleDensityOneToOne = new RadioButton();
			// The label is the density factor, a cross sign and the lowercased localized word. The
			// 1.5 and 2 variants follow the same pattern.
			mtoggleDensityOneToOne.setText("1 \u2715 " + TextUtil.get("density").toLowerCase());
			mtoggleDensityOneToOne.selectedProperty().addListener(getInvalidationListener());
			GridPane.setFillWidth(mtoggleDensityOneToOne, false);
			GridPane.setHalignment(mtoggleDensityOneToOne, HPos.LEFT);
		}
		return mtoggleDensityOneToOne;
	}

	private RadioButton getToggleDensityThreeToTwo() {
		if (mtoggleDensityThreeToTwo == null) {
			mtoggleDensityThreeToTwo = new RadioButton();
			mtoggleDensityThreeToTwo.setText("1.5 \u2715 " + TextUtil.get("density").toLowerCase());
			mtoggleDensityThreeToTwo.selectedProperty().addListener(getInvalidationListener());
			GridPane.setFillWidth(mtoggleDensityThreeToTwo, false);
			GridPane.setHalignment(mtoggleDensityThreeToTwo, HPos.LEFT);
		}
		return mtoggleDensityThreeToTwo;
	}

	private RadioButton getToggleDensityTwoToOne() {
		if (mtoggleDensityTwoToOne == null) {
			mtoggleDensityTwoToOne = new RadioButton();
			mtoggleDensityTwoToOne.setText("2 \u2715 " + TextUtil.get("density").toLowerCase());
			mtoggleDensityTwoToOne.selectedProperty().addListener(getInvalidationListener());
			GridPane.setFillWidth(mtoggleDensityTwoToOne, false);
			GridPane.setHalignment(mtoggleDensityTwoToOne, HPos.LEFT);
		}
		return mtoggleDensityTwoToOne;
	}

	@Override
	protected void updateContentImpl(GridPane pnl, int iRow) {
		// Creative name
		pnl.add(getLabelCreativeName(), 0, iRow, 1, 1);
		// Column 0 holds labels, and inputs span columns 1 to 3. iRow++ moves to the next row
		// after each row's last cell. iRow is a local copy, so the caller's row value is not
		// advanced.
		pnl.add(getTextFieldCreativeName(), 1, iRow++, 3, 1);
		GridPane.setHgrow(getTextFieldCreativeName(), Priority.ALWAYS);
		GridPane.setFillWidth(getTextFieldCreativeName(), true);

		// Ad Unit size
		pnl.add(getLabelAdUnitSize(), 0, iRow, 1, 1);
		// Width, the cross label and height each take one of columns 1 to 3. Both fields grow so
		// they share the extra width.
		pnl.add(getTextFieldWidth(), 1, iRow, 1, 1);
		pnl.add(getLabelX(), 2, iRow, 1, 1);
		pnl.add(getTextFieldHeight(), 3, iRow++, 1, 1);
		GridPane.setHgrow(getTextFieldWidth(), Priority.ALWAYS);
		GridPane.setFillWidth(getTextFieldWidth(), true);
		GridPane.setHgrow(getTextFieldHeight(), Priority.ALWAYS);
		GridPane.setFillWidth(getTextFieldHeight(), true);

		// Image file
		pnl.add(getLabelImageFile(), 0, iRow, 1, 1);
		// A new flow pane is created on each layout call. Adding the radio buttons to it removes
		// them from any earlier parent, since a JavaFX node has one parent.
		FlowPane pnl1 = new FlowPane(8, 8);
		pnl1.getChildren().addAll(getRadioImageFileSourceFile(), getRadioImageFileRemote());
		pnl.add(pnl1, 1, iRow++, 3, 1);
		GridPane.setHgrow(pnl1, Priority.ALWAYS);
		GridPane.setFillWidth(pnl1, true);

		// Image file setup panel
		pnl.add(getPaneImageFileSetup(), 1, iRow++, 3, 1);

		// The setup pane gets its own row under the source radios, with column 0 left empty.
		GridPane.setHgrow(getPaneImageFileSetup(), Priority.ALWAYS);
		GridPane.setFillWidth(getPaneImageFileSetup(), true);

		// Destination Type
		pnl.add(getComboDestination(), 0, iRow, 1, 1);
		// The destination combo sits in the label column and acts as the row label for the URL
		// field.
		pnl.add(getTextFieldDestinationURL(), 1, iRow++, 3, 1);
		GridPane.setHgrow(getTextFieldDestinationURL(), Priority.ALWAYS);
		GridPane.setFillWidth(getTextFieldDestinationURL(), true);
	}

	/**
	 * The model is assumed to be the image model from createCreativeType, because of the casts.
	 * The remote URL is kept only when remote is selected, otherwise it is stored as an empty
	 * string. Density comes from the toggles only for a source file; for example, remote selected
	 * with two-to-one still toggled stores ONE_TO_ONE.
	 */
	@Override
	protected void updateCreativeType(GAMCreativeTypeGeneralModel mod) {
		((GAMCreativeTypeImageModel) mod).setCreativeName(getTextFieldCreativeName().getText());
		((GAMCreativeTypeImageModel) mod).setAdUnitWidth(getTextFieldWidth().getText());
		((GAMCreativeTypeImageModel) mod).setAdUnitHeight(getTextFieldHeight().getText());
		((GAMCreativeTypeImageModel) mod).setRemoteImage(getRadioImageFileRemote().isSelected() ?
				getTextFieldImageFileRemoteURL().getText() : "");
		((GAMCreativeTypeImageModel) mod).setImageDensity(getRadioImageFileSourceFile().isSelected() ?
			(getToggleDensityTwoToOne().isSelected() ? ImageDensity.TWO_TO_ONE : (getToggleDensityThreeToTwo().isSelected() ?
				ImageDensity.THREE_TO_TWO : ImageDensity.ONE_TO_ONE)) : ImageDensity.ONE_TO_ONE);
		((GAMCreativeTypeImageModel) mod).setDestinationType(getComboDestination().getValue());
		((GAMCreativeTypeImageModel) mod).setDestinationURL(getTextFieldDestinationURL().getText());
	}
}
