/*
 * Edits one set of ImageMagick resize settings (minimum and maximum width and height in pixels, a
 * resolution in PPI, and keep-aspect-ratio, resample and strip switches) and moves them to and
 * from an ActionImageMagickModel under the prefix given to the constructor. Each control is built
 * lazily by its own getter the first time it is asked for, and the constructor asks for all of
 * them at once by building the grid. Every text or selected property is wired to the inherited
 * invalidation listener, so edits are reported through the AChangePane base. exportData and
 * importData write and read the same eight settings keyed by the prefix, which lets two instances
 * with different prefixes share one model.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.wcomponent.action.ActionImageMagickModel;
import se.obmevo.fx.AChangePane;
import se.obmevo.fx.BToggleSwitch;
import se.obmevo.fx.control.MacroTextField;
import se.obmevo.fx.util.CommonFXUIUtil;
import se.obmevo.util.TextUtil;

public class ImageMagickResizePane extends AChangePane {

    private BToggleSwitch mchbKeepAspectRatio;
    private BToggleSwitch mchbStrip;
    private BToggleSwitch mchbResample;
    private GridPane      mpnlContent;
    private MacroTextField mtfResolution;
    private MacroTextField mtfMaxWidth;
    private MacroTextField mtfMaxHeight;
    private MacroTextField mtfMinWidth;
    private MacroTextField mtfMinHeight;
    private Label mlblHeight;
    private Label mlblWidth;
    /**
     * Key passed to every model getter and setter; ImageMagickSizePane creates one pane with
     * "portrait" and one with "landscape".
     */
    private String mstrPrefix;

    public ImageMagickResizePane(String pstrPrefix) {

        this.mstrPrefix = pstrPrefix;
        // Building the grid calls every control getter, so all control fields are non-null after
        // construction and their listeners are attached before any clear or import runs.
        getChildren().add(getPaneContent());

    }

    @Override
    protected void clearImpl() {

        // The cleared state has keep-aspect-ratio on, resample and strip off, and every text field
        // empty.
        getToggleKeepAspectRatio().setSelected(true);
        getTextFieldResolution().clear();

        getToggleResample().setSelected(false);
        getToggleStrip().setSelected(false);

        getTextFieldMinWidth().clear();
        getTextFieldMaxWidth().clear();
        getTextFieldMinHeight().clear();
        getTextFieldMaxHeight().clear();

    }

    /**
     * Copies the current control values into the model under this pane's prefix. Text is passed
     * exactly as typed, with no parsing or range check here, so an empty field exports an empty
     * string and a macro entered in a field is stored unresolved.
     */
    public void exportData(ActionImageMagickModel pMod) {

        pMod.setResizeKeepAspectRatio(getPrefix(), getToggleKeepAspectRatio().isSelected());
        pMod.setResizeResolution(getPrefix(), getTextFieldResolution().getText());

        pMod.setResizeResample(getPrefix(), getToggleResample().isSelected());
        pMod.setResizePhotoshopStrip(getPrefix(), getToggleStrip().isSelected());

        pMod.setResizeMinWidth(getPrefix(), getTextFieldMinWidth().getText());
        pMod.setResizeMaxWidth(getPrefix(), getTextFieldMaxWidth().getText());
        pMod.setResizeMinHeight(getPrefix(), getTextFieldMinHeight().getText());
        pMod.setResizeMaxHeight(getPrefix(), getTextFieldMaxHeight().getText());

    }

    /**
     * Created once on first use and reused, like every other control in this pane.
     */
    private Label getLabelHeight() {

        if (mlblHeight == null) {
            mlblHeight = new Label(TextUtil.get("height"));
        }

        return mlblHeight;
    }

    private Label getLabelWidth() {

        if (mlblWidth == null) {
            mlblWidth = new Label(TextUtil.get("width"));
        }

        return mlblWidth;
    }

    /**
     * Lays out six rows in three columns: width label, minimum and maximum on row 0, the same for
     * height on row 1, then one full-width control per row for the remaining settings.
     */
    private GridPane getPaneContent() {

        if (mpnlContent == null) {
            mpnlContent = new GridPane();
            mpnlContent.setMaxWidth(Double.MAX_VALUE);
            mpnlContent.getStyleClass().add("grid-content");

            int iRow = 0;

            mpnlContent.add(getLabelWidth(), 0, iRow, 1, 1);
            mpnlContent.add(getTextFieldMinWidth(), 1, iRow, 1, 1);
            // The post-increment sits in the third cell so the row advances only after that row's
            // last control; width stays on row 0 and height lands on row 1.
            mpnlContent.add(getTextFieldMaxWidth(), 2, iRow++, 1, 1);
            mpnlContent.add(getLabelHeight(), 0, iRow, 1, 1);
            mpnlContent.add(getTextFieldMinHeight(), 1, iRow, 1, 1);
            mpnlContent.add(getTextFieldMaxHeight(), 2, iRow++, 1, 1);
            // From here each control spans all three columns on its own row: aspect ratio on row
            // 2, resolution on 3, resample on 4 and strip on 5.
            mpnlContent.add(CommonFXUIUtil.createToggleContainer(getToggleKeepAspectRatio(), getClass().getName() + "main"), 0, iRow++, 3, 1);

            mpnlContent.add(getTextFieldResolution(), 0, iRow++, 3, 1);
            // All three toggle containers are created with the same class-name-based string.
            mpnlContent.add(CommonFXUIUtil.createToggleContainer(getToggleResample(), getClass().getName() + "main"), 0, iRow++, 3, 1);
            mpnlContent.add(CommonFXUIUtil.createToggleContainer(getToggleStrip(), getClass().getName() + "main"), 0, iRow++, 3, 1);

        }
        return mpnlContent;
    }

    private String getPrefix() {
        return mstrPrefix;
    }

    /**
     * Each size field is built the same way: a macro-aware field allowed to stretch to its cell
     * width, a minimum or maximum label on the left, a pixel unit label on the right, and a text
     * listener that reports edits.
     */
    private MacroTextField getTextFieldMaxHeight() {

        if (mtfMaxHeight == null) {
            mtfMaxHeight = new MacroTextField(CorbitClientUtil.getMacroListFull());
            mtfMaxHeight.setMaxWidth(Double.MAX_VALUE);

            Label lblLeft = new Label(TextUtil.get("maximum"));
            lblLeft.getStyleClass().add("label-unit");
            mtfMaxHeight.setLeft(lblLeft);

            Label lblUnit = new Label(TextUtil.get("unitPixels"));
            lblUnit.getStyleClass().add("label-unit");
            mtfMaxHeight.setRight(lblUnit);

            // Without this listener, typing in the field would not be reported as a change of this
            // pane.
            mtfMaxHeight.textProperty().addListener(getInvalidationListener());
        }

        return mtfMaxHeight;

    }

    private MacroTextField getTextFieldMaxWidth() {

        if (mtfMaxWidth == null) {
            mtfMaxWidth = new MacroTextField(CorbitClientUtil.getMacroListFull());
            mtfMaxWidth.setMaxWidth(Double.MAX_VALUE);

            Label lblLeft = new Label(TextUtil.get("maximum"));
            lblLeft.getStyleClass().add("label-unit");
            mtfMaxWidth.setLeft(lblLeft);

            Label lblUnit = new Label(TextUtil.get("unitPixels"));
            lblUnit.getStyleClass().add("label-unit");
            mtfMaxWidth.setRight(lblUnit);

            mtfMaxWidth.textProperty().addListener(getInvalidationListener());

        }

        return mtfMaxWidth;

    }



    private MacroTextField getTextFieldMinHeight() {

        if (mtfMinHeight == null) {
            mtfMinHeight = new MacroTextField(CorbitClientUtil.getMacroListFull());
            mtfMinHeight.setMaxWidth(Double.MAX_VALUE);

            Label lblLeft = new Label(TextUtil.get("minimum"));
            lblLeft.getStyleClass().add("label-unit");
            mtfMinHeight.setLeft(lblLeft);

            Label lblUnit = new Label(TextUtil.get("unitPixels"));
            lblUnit.getStyleClass().add("label-unit");
            mtfMinHeight.setRight(lblUnit);

            mtfMinHeight.textProperty().addListener(getInvalidationListener());
        }

        return mtfMinHeight;

    }

    private MacroTextField getTextFieldMinWidth() {

        if (mtfMinWidth == null) {
            mtfMinWidth = new MacroTextField(CorbitClientUtil.getMacroListFull());
            mtfMinWidth.setMaxWidth(Double.MAX_VALUE);

            Label lblLeft = new Label(TextUtil.get("minimum"));
            lblLeft.getStyleClass().add("label-unit");
            mtfMinWidth.setLeft(lblLeft);

            Label lblUnit = new Label(TextUtil.get("unitPixels"));
            lblUnit.getStyleClass().add("label-unit");
            mtfMinWidth.setRight(lblUnit);

            mtfMinWidth.textProperty().addListener(getInvalidationListener());

        }

        return mtfMinWidth;

    }

    /**
     * The resolution field carries only a right-hand PPI unit label and a prompt, and ten columns
     * set its preferred width.
     */
    private MacroTextField getTextFieldResolution() {

        if (mtfResolution == null) {
            mtfResolution = new MacroTextField(CorbitClientUtil.getMacroListFull());

            Label lblDPI = new Label(TextUtil.get("unitPPI"));
            lblDPI.getStyleClass().add("label-unit");
            mtfResolution.setRight(lblDPI);

            mtfResolution.textProperty().addListener(getInvalidationListener());
            mtfResolution.setPrefColumnCount(10);
            mtfResolution.setPromptText(TextUtil.get("prompt-resolution"));
        }

        return mtfResolution;

    }

    /**
     * The switches report selection changes through the same invalidation listener as the text
     * fields.
     */
    private BToggleSwitch getToggleKeepAspectRatio() {

        if (mchbKeepAspectRatio == null) {
            mchbKeepAspectRatio = new BToggleSwitch();
            mchbKeepAspectRatio.setText(TextUtil.get("keepAspectRatio"));
            mchbKeepAspectRatio.selectedProperty().addListener(getInvalidationListener());

        }

        return mchbKeepAspectRatio;

    }



    private BToggleSwitch getToggleResample() {

        if (mchbResample == null) {
            mchbResample = new BToggleSwitch();
            mchbResample.setText(TextUtil.get("resample"));
            mchbResample.selectedProperty().addListener(getInvalidationListener());

        }

        return mchbResample;

    }

    private BToggleSwitch getToggleStrip() {

        if (mchbStrip == null) {
            mchbStrip = new BToggleSwitch();
            // The strip switch is exported through setResizePhotoshopStrip and labelled with the
            // resetPhotoshopResolution text.
            mchbStrip.setText(TextUtil.get("resetPhotoshopResolution"));
            mchbStrip.selectedProperty().addListener(getInvalidationListener());
        }

        return mchbStrip;

    }

    /**
     * Loads the values stored under this pane's prefix. With a null model every switch is set off
     * and every field to an empty string. Setting text or selection fires the listeners attached
     * in the getters whenever a value actually differs, so an import is reported the same way as a
     * user edit.
     */
    public void importData(ActionImageMagickModel pMod) {

        getToggleKeepAspectRatio().setSelected(pMod != null && pMod.isResizeKeepAspectRatio(getPrefix()));
        getTextFieldResolution().setText(pMod == null ? "" : pMod.getResizeResolution(getPrefix()));

        getToggleResample().setSelected(pMod != null && pMod.isResizeResample(getPrefix()));
        getToggleStrip().setSelected(pMod != null && pMod.isResizePhotoshopStrip(getPrefix()));

        getTextFieldMinWidth().setText(pMod == null ? "" : pMod.getResizeMinWidth(getPrefix()));
        getTextFieldMaxWidth().setText(pMod == null ? "" : pMod.getResizeMaxWidth(getPrefix()));
        getTextFieldMinHeight().setText(pMod == null ? "" : pMod.getResizeMinHeight(getPrefix()));
        getTextFieldMaxHeight().setText(pMod == null ? "" : pMod.getResizeMaxHeight(getPrefix()));

    }

}
