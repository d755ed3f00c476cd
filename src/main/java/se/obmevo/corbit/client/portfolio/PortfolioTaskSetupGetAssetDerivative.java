/*
 * Edits the output options of a task that derives a new file from an asset: file format,
 * colorspace, resize width and height, resolution, source, byte order, compression type and
 * quality. dataModelChanged parses the stored setup XML into a fresh task model and copies each
 * value into the controls. updateToDataModel reads the controls back into a new model and stores
 * its XML. clearImpl resets every option to a fixed default. Each getter builds its control on
 * first call, and every input control, or the toggle group behind a pair of radio buttons, reports
 * edits through the inherited invalidation listener.
 */
package se.obmevo.corbit.client.portfolio;

import java.io.IOException;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.controlsfx.control.PopOver;

import se.obmevo.Endian;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.portfolio.IPortfolioServerDataSource;
import se.obmevo.corbit.common.portfolio.PortfolioAssetDerivativeColorspace;
import se.obmevo.corbit.common.portfolio.PortfolioAssetDerivativeCompressionType;
import se.obmevo.corbit.common.portfolio.PortfolioAssetDerivativeFileFormat;
import se.obmevo.corbit.common.portfolio.PortfolioAssetDerivativeSource;
import se.obmevo.corbit.common.portfolio.PortfolioTaskGetAssetDerivativeModel;
import se.obmevo.fx.LFXUtil;
import se.obmevo.fx.RoundButton;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.util.TextUtil;

public class PortfolioTaskSetupGetAssetDerivative extends APortfolioTaskSetupAsset {
    private Label mlblOutputOptions;

    private PortfolioAssetDerivativeFileFormatComboBox mcmbFileFormat;
    private Button mbtnFileFormatDisclaimer;
    private PopOver mpopFileFormatDisclaimer;

    private PortfolioAssetDerivativeColorComboBox mcmbCS;

    private Label mlblResize;
    private MacroTextField mtfResizeWidth;
    private MacroTextField mtfResizeHeight;

    private Label mlblResolution;
    private MacroTextField mtfResolution;

    private Label mlblSource;
    private RadioButton mrbtnSourceOriginal;
    private RadioButton mrbtnSourcePreview;
    /**
     * Holds the original and preview radio buttons, so selecting one deselects the other; each
     * radio getter adds its own button to this group.
     */
    private ToggleGroup mtgrpSource;

    private Label mlblEndian;
    private RadioButton mrbtnEndianBig;
    private RadioButton mrbtnEndianLittle;
    /**
     * Same arrangement as the source group, for the big and little byte-order buttons.
     */
    private ToggleGroup mtgrpEndian;

    private PortfolioAssetCompressionTypeComboBox mcmbCompressionType;
    private Label mlblQuality;
    private Slider msliderCompressionQuality;

    @Override
    protected void clearImpl() {
        // The base fields are reset first; the lines below then give the defaults JPEG, RGB, empty
        // size and resolution, original source, big endian, no compression and quality 80.
        super.clearImpl();
        getComboFileFormat().setValue(PortfolioAssetDerivativeFileFormat.JPEG);
        getComboColorspace().setValue(PortfolioAssetDerivativeColorspace.RGB);
        getTextFieldResizeWidth().setText("");
        getTextFieldResizeHeight().setText("");
        getTextFieldResolution().setText("");
        // Calling getRadioSourceOriginal here creates the button and adds it to the group if
        // needed, so the group can select it even before the layout is built.
        getToggleGroupSource().selectToggle(getRadioSourceOriginal());
        getToggleGroupEndian().selectToggle(getRadioEndianBig());
        getComboCompressionType().setValue(PortfolioAssetDerivativeCompressionType.NONE);
        // 80 lies inside the slider's 1 to 100 range.
        getSliderCompressionQuality().setValue(80);
    }

    @Override
    public void dataModelChanged(IPortfolioServerDataSource mod) {
        super.dataModelChanged(mod);
        // A new model is filled from the setup XML each time, so nothing from an earlier model
        // carries over.
        PortfolioTaskGetAssetDerivativeModel task = new PortfolioTaskGetAssetDerivativeModel();
        task.setXML(mod.getPortfolioTaskSetup());

        getComboFileFormat().setValue(task.getFileFormat());
        getComboColorspace().setValue(task.getColorspace());
        getTextFieldResizeWidth().setText(task.getResizeWidth());
        getTextFieldResizeHeight().setText(task.getResizeHeight());
        getTextFieldResolution().setText(task.getResolution());
        // Only PREVIEW selects the preview button; every other value, null included, selects
        // original.
        getToggleGroupSource().selectToggle(task.getSource() == PortfolioAssetDerivativeSource.PREVIEW ?
            getRadioSourcePreview() : getRadioSourceOriginal());
        // Likewise, only LITTLE selects little endian; any other value falls back to big.
        getToggleGroupEndian().selectToggle(task.getEndian() == Endian.LITTLE ?
            getRadioEndianLittle() : getRadioEndianBig());
        getComboCompressionType().setValue(task.getCompressionType());
        // A JavaFX Slider clamps its value, so a stored quality outside 1 to 100 shows as 1 or
        // 100.
        getSliderCompressionQuality().setValue(task.getCompressionQuality());
    }

    private Button getButtonFileFormatDisclaimer() {
        if (mbtnFileFormatDisclaimer == null) {
            mbtnFileFormatDisclaimer = new RoundButton(24);
            mbtnFileFormatDisclaimer.setGraphic(LFXUtil.createCircleIconPane(
                16, 12, "warning"));
            // The pop-over is built on the first click and shown anchored to this button.
            mbtnFileFormatDisclaimer.setOnAction(evt -> {
                getPopFileFormatDisclaimer().show(getButtonFileFormatDisclaimer());
            });
        }
        return mbtnFileFormatDisclaimer;
    }

    private PortfolioAssetDerivativeColorComboBox getComboColorspace() {
        if (mcmbCS == null) {
            mcmbCS = new PortfolioAssetDerivativeColorComboBox();
            mcmbCS.cellLeftProperty().set(TextUtil.get("colorspace"));
            mcmbCS.valueProperty().addListener(getInvalidationListener());
            mcmbCS.setPromptText(TextUtil.get("prompt-colorspace"));
        }
        return mcmbCS;
    }

    private PortfolioAssetCompressionTypeComboBox getComboCompressionType() {
        if (mcmbCompressionType == null) {
            mcmbCompressionType = new PortfolioAssetCompressionTypeComboBox();
            mcmbCompressionType.cellLeftProperty().set(TextUtil.get("compression"));
            mcmbCompressionType.valueProperty().addListener(getInvalidationListener());
            mcmbCompressionType.setPromptText(TextUtil.get("prompt-selectCompression"));
        }
        return mcmbCompressionType;
    }

    private PortfolioAssetDerivativeFileFormatComboBox getComboFileFormat() {
        if (mcmbFileFormat == null) {
            mcmbFileFormat = new PortfolioAssetDerivativeFileFormatComboBox();
            mcmbFileFormat.cellLeftProperty().set(TextUtil.get("fileFormat"));
            mcmbFileFormat.valueProperty().addListener(getInvalidationListener());
            mcmbFileFormat.setPromptText(TextUtil.get("prompt-selectFileFormat"));
        }
        return mcmbFileFormat;
    }

    /**
     * Gives callers outside the pane the file format currently chosen in the combo box.
     */
    public PortfolioAssetDerivativeFileFormat getFileFormat() {
        return getComboFileFormat().getValue();
    }

    private Label getLabelEndian() {
        if (mlblEndian == null) {
            mlblEndian = new Label(TextUtil.get("endian"));
            mlblEndian.getStyleClass().add("endian");
        }
        return mlblEndian;
    }

    private Label getLabelOutputOptions() {
        if (mlblOutputOptions == null) {
            mlblOutputOptions = new Label(TextUtil.get("output"));
            mlblOutputOptions.getStyleClass().add("title1");
        }
        return mlblOutputOptions;
    }

    private Label getLabelQuality() {
        if (mlblQuality == null) {
            mlblQuality = new Label(TextUtil.get("quality"));
            mlblQuality.getStyleClass().add("quality");
        }
        return mlblQuality;
    }

    private Label getLabelResize() {
        if (mlblResize == null) {
            mlblResize = new Label(TextUtil.get("resize"));
            mlblResize.getStyleClass().add("resize");
        }
        return mlblResize;
    }

    private Label getLabelResolution() {
        if (mlblResolution == null) {
            mlblResolution = new Label(TextUtil.get("resolution"));
            mlblResolution.getStyleClass().add("resolution");
        }
        return mlblResolution;
    }

    private Label getLabelSource() {
        if (mlblSource == null) {
            mlblSource = new Label(TextUtil.get("source"));
            mlblSource.getStyleClass().add("source");
        }
        return mlblSource;
    }

    private PopOver getPopFileFormatDisclaimer() {
        if (mpopFileFormatDisclaimer == null) {
            // Once built, the pop-over is reused for every later click, keeping the same
            // disclaimer pane.
            mpopFileFormatDisclaimer = LFXUtil.createPopOver(true);
            mpopFileFormatDisclaimer.setTitle(TextUtil.get("disclaimer"));
            mpopFileFormatDisclaimer.setContentNode(new PortfolioFileFormatDisclaimerPane());
        }
        return mpopFileFormatDisclaimer;
    }

    private RadioButton getRadioEndianBig() {
        if (mrbtnEndianBig == null) {
            mrbtnEndianBig = new RadioButton(TextUtil.get("endianBig"));
            // Joining the endian group keeps big and little exclusive, and the group's listener
            // reports the change.
            getToggleGroupEndian().getToggles().add(mrbtnEndianBig);
        }
        return mrbtnEndianBig;
    }

    private RadioButton getRadioEndianLittle() {
        if (mrbtnEndianLittle == null) {
            mrbtnEndianLittle = new RadioButton(TextUtil.get("endianLittle"));
            getToggleGroupEndian().getToggles().add(mrbtnEndianLittle);
        }
        return mrbtnEndianLittle;
    }

    private RadioButton getRadioSourceOriginal() {
        if (mrbtnSourceOriginal == null) {
            mrbtnSourceOriginal = new RadioButton(TextUtil.get("original"));
            getToggleGroupSource().getToggles().add(mrbtnSourceOriginal);
        }
        return mrbtnSourceOriginal;
    }

    private RadioButton getRadioSourcePreview() {
        if (mrbtnSourcePreview == null) {
            mrbtnSourcePreview = new RadioButton(TextUtil.get("preview"));
            getToggleGroupSource().getToggles().add(mrbtnSourcePreview);
        }
        return mrbtnSourcePreview;
    }

    /**
     * Quality runs from 1 to 100, with a labelled major tick every 10 and one minor tick between,
     * so a minor tick falls at 5, 15, 25 and so on.
     */
    private Slider getSliderCompressionQuality() {
        if (msliderCompressionQuality == null) {
            msliderCompressionQuality = new Slider();
            // An unbounded maximum width lets the slider stretch across its grid cell.
            msliderCompressionQuality.setMaxWidth(Double.MAX_VALUE);
            msliderCompressionQuality.setMajorTickUnit(10);
            msliderCompressionQuality.setMinorTickCount(1);
            msliderCompressionQuality.setMax(100);
            msliderCompressionQuality.setShowTickMarks(true);
            msliderCompressionQuality.setShowTickLabels(true);
            msliderCompressionQuality.setMin(1);
            msliderCompressionQuality.valueProperty().addListener(getInvalidationListener());
        }
        return msliderCompressionQuality;
    }

    private MacroTextField getTextFieldResizeHeight() {
        if (mtfResizeHeight == null) {
            // These are macro text fields, and their raw text is stored unparsed, so a size may
            // hold macros instead of a plain number.
            mtfResizeHeight = new MacroTextField(CorbitClientUtil.getMacroListFull());
            mtfResizeHeight.setMaxWidth(Double.MAX_VALUE);
            // The left label names the dimension and the right label the pixel unit.
            Label lblR = new Label(TextUtil.get("height"));
            lblR.getStyleClass().add("label-unit");
            mtfResizeHeight.setLeft(lblR);
            Label lblUnit = new Label(TextUtil.get("unitPixels"));
            lblUnit.getStyleClass().add("label-unit");
            mtfResizeHeight.setRight(lblUnit);
            mtfResizeHeight.textProperty().addListener(getInvalidationListener());
        }
        return mtfResizeHeight;
    }

    private MacroTextField getTextFieldResizeWidth() {
        if (mtfResizeWidth == null) {
            mtfResizeWidth = new MacroTextField(CorbitClientUtil.getMacroListFull());
            mtfResizeWidth.setMaxWidth(Double.MAX_VALUE);
            Label lblR = new Label(TextUtil.get("width"));
            lblR.getStyleClass().add("label-unit");
            mtfResizeWidth.setLeft(lblR);
            Label lblUnit = new Label(TextUtil.get("unitPixels"));
            lblUnit.getStyleClass().add("label-unit");
            mtfResizeWidth.setRight(lblUnit);
            mtfResizeWidth.textProperty().addListener(getInvalidationListener());
        }
        return mtfResizeWidth;
    }

    private MacroTextField getTextFieldResolution() {
        if (mtfResolution == null) {
            // No inner left label here, because the resolution row already has its own label in
            // column 0.
            mtfResolution = new MacroTextField(CorbitClientUtil.getMacroListFull());
            mtfResolution.setMaxWidth(Double.MAX_VALUE);
            Label lblUnit = new Label(TextUtil.get("unitPPI"));
            lblUnit.getStyleClass().add("label-unit");
            mtfResolution.setRight(lblUnit);
            mtfResolution.textProperty().addListener(getInvalidationListener());
        }
        return mtfResolution;
    }

    private ToggleGroup getToggleGroupEndian() {
        if (mtgrpEndian == null) {
            mtgrpEndian = new ToggleGroup();
            // Listening to the selected toggle covers both radio buttons with one listener.
            mtgrpEndian.selectedToggleProperty().addListener(getInvalidationListener());
        }
        return mtgrpEndian;
    }

    private ToggleGroup getToggleGroupSource() {
        if (mtgrpSource == null) {
            mtgrpSource = new ToggleGroup();
            mtgrpSource.selectedToggleProperty().addListener(getInvalidationListener());
        }
        return mtgrpSource;
    }

    @Override
    protected void updateContentImpl(GridPane pnl, int iRow) {
        // iRow starts at the row given by the base class, and each iRow++ moves to a fresh row;
        // the title spans both columns.
        pnl.add(getLabelOutputOptions(), 0, iRow++, 2, 1);

        HBox pnlH0 = new HBox();
        pnlH0.setAlignment(Pos.CENTER_LEFT);
        pnlH0.setSpacing(8);
        pnlH0.getStyleClass().add("file-format");
        pnlH0.getChildren().addAll(getComboFileFormat(), getButtonFileFormatDisclaimer());
        pnl.add(pnlH0, 0, iRow++, 2, 1);

        pnl.add(getComboColorspace(), 0, iRow++,2,1);

        // The label goes in column 0 and its controls in column 1 of the same row, because iRow
        // advances only on the second add.
        pnl.add(getLabelResize(), 0, iRow, 1, 1);
        HBox pnlH1 = new HBox();
        pnlH1.setAlignment(Pos.CENTER_LEFT);
        pnlH1.setSpacing(8);
        pnlH1.getStyleClass().add("resize");
        pnlH1.getChildren().addAll(getTextFieldResizeWidth(), getTextFieldResizeHeight());
        pnl.add(pnlH1, 1, iRow++, 1, 1);
        // Letting the box grow horizontally makes column 1 take the spare width, so the two size
        // fields can widen.
        GridPane.setHgrow(pnlH1, Priority.ALWAYS);
        GridPane.setFillWidth(pnlH1, true);

        pnl.add(getLabelResolution(), 0, iRow, 1, 1);
        pnl.add(getTextFieldResolution(), 1, iRow++, 1, 1);
        GridPane.setHgrow(getTextFieldResolution(), Priority.ALWAYS);
        GridPane.setFillWidth(getTextFieldResolution(), true);

        pnl.add(getLabelSource(), 0, iRow, 1, 1);
        HBox pnlH2 = new HBox();
        pnlH2.setSpacing(8);
        pnlH2.setAlignment(Pos.CENTER_LEFT);
        pnlH2.getStyleClass().add("source");
        pnlH2.getChildren().addAll(getRadioSourceOriginal(), getRadioSourcePreview());
        pnl.add(pnlH2, 1, iRow++, 1, 1);

        pnl.add(getLabelEndian(), 0, iRow, 1, 1);
        HBox pnlH3 = new HBox();
        pnlH3.setSpacing(8);
        pnlH3.setAlignment(Pos.CENTER_LEFT);
        pnlH3.getStyleClass().add("endian");
        pnlH3.getChildren().addAll(getRadioEndianBig(), getRadioEndianLittle());
        pnl.add(pnlH3, 1, iRow++, 1, 1);

        // The compression combo spans both columns on its own row, and the quality label and
        // slider go on the row below.
        pnl.add(getComboCompressionType(), 0, iRow++, 2, 1);
        pnl.add(getLabelQuality(), 0, iRow, 1, 1);
        pnl.add(getSliderCompressionQuality(), 1, iRow++, 1, 1);
        GridPane.setHgrow(getSliderCompressionQuality(), Priority.ALWAYS);
        GridPane.setFillWidth(getSliderCompressionQuality(), true);
    }

    @Override
    public void updateToDataModel(IPortfolioServerDataSource mod) {
        // updateTask fills the fields common to all asset tasks before the output options are set.
        PortfolioTaskGetAssetDerivativeModel task = new PortfolioTaskGetAssetDerivativeModel();
        updateTask(task);

        task.setFileFormat(getComboFileFormat().getValue());
        task.setColorspace(getComboColorspace().getValue());
        task.setResizeWidth(getTextFieldResizeWidth().getText());
        task.setResizeHeight(getTextFieldResizeHeight().getText());
        task.setResolution(getTextFieldResolution().getText());
        // Both values come from whether one button is selected: with neither selected, the result
        // is BIG and ORIGINAL.
        task.setEndian(getRadioEndianLittle().isSelected() ? Endian.LITTLE : Endian.BIG);
        task.setSource(getRadioSourcePreview().isSelected() ? PortfolioAssetDerivativeSource.PREVIEW : PortfolioAssetDerivativeSource.ORIGINAL);
        task.setCompressionType(getComboCompressionType().getValue());
        // The cast drops the fraction, so a slider value of 80.7 is stored as 80.
        task.setCompressionQuality((int)getSliderCompressionQuality().getValue());

        try {
            // If serialising throws, the stack trace is printed and the model keeps its previous
            // setup.
            mod.setPortfolioTaskSetup(task.toXML());
        } catch(IOException e){
            e.printStackTrace();
        }

        task = null;
    }
}
