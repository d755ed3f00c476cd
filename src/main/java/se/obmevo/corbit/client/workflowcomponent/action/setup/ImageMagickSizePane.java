/*
 * Combines the resize filter, camera auto-orientation and one or two ImageMagickResizePane
 * instances into the size section of an ImageMagick action setup. With the separate-orientation
 * switch off, only the portrait-prefixed pane is shown and exported; with it on, a titled pane
 * whose title holds Portrait and Landscape toggle buttons swaps between the two panes.
 * stateChanged rebuilds the orientation container whenever that switch flips or data is imported,
 * and the toggle group and expanded-property listeners together decide the titled pane's content.
 * Every control and both child panes' change times feed the inherited invalidation listener.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import javafx.application.Platform;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;

import se.obmevo.ImageMagickResizeFilter;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.ImageMagickResizeFilterComboBox;
import se.obmevo.corbit.common.wcomponent.action.ActionImageMagickModel;
import se.obmevo.fx.AChangePane;
import se.obmevo.fx.BToggleSwitch;
import se.obmevo.fx.util.CommonFXUIUtil;
import se.obmevo.util.TextUtil;

public class ImageMagickSizePane extends AChangePane {

    private BToggleSwitch  mchbImageOrientedSetup;
    private BToggleSwitch  mchbCameraAutoCorrection;
    private GridPane       mpnlContent;
    /**
     * Holds exactly one node at a time, chosen by stateChanged.
     */
    private StackPane      mpnlImageOrientationContainer;
    private TitledPane     mtabImageOrientation;
    /**
     * Shared by the two orientation buttons; its selection listener decides which resize pane the
     * titled pane shows.
     */
    private ToggleGroup    mgrpImageOrientation;
    private ToggleButton   mtbtnPortrait;
    private ToggleButton   mtbtnLandscape;
    /**
     * Always used: holds the only settings when orientation is not split, and the portrait
     * settings when it is.
     */
    private ImageMagickResizePane mpnlResizePortrait;
    /**
     * Shown, imported and exported only while the separate-orientation switch is on.
     */
    private ImageMagickResizePane mpnlResizeLandscape;
    private ImageMagickResizeFilterComboBox mcmbResizeFilter;

    public ImageMagickSizePane() {

        getChildren().add(getPaneContent());

    }

    @Override
    protected void clearImpl() {

        getComboResizeFilter().setValue(ImageMagickResizeFilter.NONE);
        getToggleCameraAutoCorrection().setSelected(false);

        // Switching the split off fires its listener, which calls stateChanged and puts the
        // portrait pane back in the container when the value actually changed.
        getToggleSeparateImageOrientationSetup().setSelected(false);
        // Both child panes are cleared, including the landscape pane even when it is not showing.
        getPaneResizeLandscape().clear();
        getPaneResizePortrait().clear();

    }

    public void exportData(ActionImageMagickModel pMod) {

        // A null combo value is exported as the NONE filter's value, so the model gets a filter
        // value even with nothing selected.
        pMod.setResizeFilter(getComboResizeFilter().getValue() == null ? ImageMagickResizeFilter.NONE.getValue() : getComboResizeFilter().getValue().getValue());

        pMod.setAutoOrient(getToggleCameraAutoCorrection().isSelected());
        pMod.setUseSeparateImageOrientedSetup(getToggleSeparateImageOrientationSetup().isSelected());

        // Portrait settings are always written; landscape settings are written only when the split
        // setup is on.
        getPaneResizePortrait().exportData(pMod);
        if (getToggleSeparateImageOrientationSetup().isSelected()) {
            getPaneResizeLandscape().exportData(pMod);
        }

    }

    private ImageMagickResizeFilterComboBox getComboResizeFilter() {

        if (mcmbResizeFilter == null) {
            mcmbResizeFilter = new ImageMagickResizeFilterComboBox();
            mcmbResizeFilter.valueProperty().addListener(getInvalidationListener());
        }

        return mcmbResizeFilter;
    }

    private GridPane getPaneContent() {

        if (mpnlContent == null) {

            mpnlContent = new GridPane();
            mpnlContent.setMaxWidth(Double.MAX_VALUE);

            mpnlContent.getStyleClass().add("grid-content");

            int iRow = 0;
            mpnlContent.add(getToggleSeparateImageOrientationSetup(), 0, iRow++, 1, 1);
            mpnlContent.add(getPaneImageOrientationContainer(), 0, iRow++, 1, 1);

            // Letting the container grow gives the resize pane or titled pane the full grid width.
            GridPane.setHgrow(getPaneImageOrientationContainer(), Priority.ALWAYS);
            GridPane.setFillWidth(getPaneImageOrientationContainer(), true);

            mpnlContent.add(getComboResizeFilter(), 0, iRow++, 1, 1);
            mpnlContent.add(CommonFXUIUtil.createToggleContainer(getToggleCameraAutoCorrection(),getClass().getName() + "main"), 0, iRow++, 1, 1);

        }
        return mpnlContent;
    }

    private StackPane getPaneImageOrientationContainer() {

        if (mpnlImageOrientationContainer == null) {
            mpnlImageOrientationContainer = new StackPane();
        }

        return mpnlImageOrientationContainer;

    }

    private ImageMagickResizePane getPaneResizeLandscape() {

        if (mpnlResizeLandscape == null) {
            mpnlResizeLandscape = new ImageMagickResizePane("landscape");
            // The child's change time is observed with this pane's invalidation listener, so edits
            // inside the child are reported here as well.
            mpnlResizeLandscape.latestChangeTimeProperty().addListener(getInvalidationListener());
        }

        return mpnlResizeLandscape;

    }

    private ImageMagickResizePane getPaneResizePortrait() {

        if (mpnlResizePortrait == null) {
            mpnlResizePortrait = new ImageMagickResizePane("portrait");
            mpnlResizePortrait.latestChangeTimeProperty().addListener(getInvalidationListener());
        }

        return mpnlResizePortrait;

    }

    /**
     * The orientation buttons sit in the title bar as its graphic. Every expand or collapse,
     * whether by the user or by code, re-runs updateTabImageOrientationContent, which expands the
     * pane again whenever a button is selected, so the pane cannot stay collapsed while an
     * orientation is chosen.
     */
    protected TitledPane getTabImageOrientation() {

        if (mtabImageOrientation == null) {

            mtabImageOrientation = CorbitClientUtil.createTitledPane();

            HBox pnl = new HBox();
            pnl.getChildren().add(getToggleButtonPortrait());
            pnl.getChildren().add(getToggleButtonLandscape());

            mtabImageOrientation.setGraphic(pnl);
            mtabImageOrientation.setExpanded(true);
            mtabImageOrientation.expandedProperty().addListener((o, oldValue, newValue) -> {
                updateTabImageOrientationContent();
            });

        }
        return mtabImageOrientation;

    }

    private ToggleButton getToggleButtonLandscape() {

        if (mtbtnLandscape == null) {
            mtbtnLandscape = new ToggleButton();
            mtbtnLandscape.setText(TextUtil.get("imageOrientation-landscape"));
            mtbtnLandscape.setToggleGroup(getToggleGroupImageOrientation());
        }

        return mtbtnLandscape;

    }

    private ToggleButton getToggleButtonPortrait() {

        if (mtbtnPortrait == null) {

            mtbtnPortrait = new ToggleButton();
            mtbtnPortrait.setText(TextUtil.get("imageOrientation-portrait"));
            mtbtnPortrait.setToggleGroup(getToggleGroupImageOrientation());
        }
        return mtbtnPortrait;

    }

    private BToggleSwitch getToggleCameraAutoCorrection() {

        if (mchbCameraAutoCorrection == null) {
            mchbCameraAutoCorrection = new BToggleSwitch();
            mchbCameraAutoCorrection.setText(TextUtil.get("cameraRotationCorrection"));
            mchbCameraAutoCorrection.selectedProperty().addListener(getInvalidationListener());
        }

        return mchbCameraAutoCorrection;

    }

    private ToggleGroup getToggleGroupImageOrientation() {

        if (mgrpImageOrientation == null) {

            mgrpImageOrientation = new ToggleGroup();
            // Example: with portrait shown and the pane open, clicking Landscape collapses the
            // pane; that collapse fires the expanded listener, which sets the landscape pane as
            // content and expands again. When the pane is already collapsed, the content is
            // updated directly.
            mgrpImageOrientation.selectedToggleProperty().addListener((o, oldValue, newValue) -> {

                if (getTabImageOrientation().isExpanded()) {
                    getTabImageOrientation().setExpanded(false);
                } else {
                    updateTabImageOrientationContent();
                }
            });

        }

        return mgrpImageOrientation;

    }

    private BToggleSwitch getToggleSeparateImageOrientationSetup() {

        if (mchbImageOrientedSetup == null) {

            mchbImageOrientedSetup = new BToggleSwitch();
            mchbImageOrientedSetup.setText(TextUtil.get("separateSetupBasedOnImageOrientation"));
            mchbImageOrientedSetup.selectedProperty().addListener(getInvalidationListener());
            // A second listener on the same property rebuilds the container layout when the switch
            // flips; the first one only reports the change.
            mchbImageOrientedSetup.selectedProperty().addListener((o, oldValue, newValue) -> {
                stateChanged();
            });
        }

        return mchbImageOrientedSetup;

    }

    public void importData(ActionImageMagickModel pMod) {

        getComboResizeFilter().setFilter(pMod == null ? ImageMagickResizeFilter.NONE.getValue() : pMod.getResizeFilter());

        getToggleCameraAutoCorrection().setSelected(pMod != null && pMod.isAutoOrient());
        // This setSelected call fires the layout listener only when the value differs from the
        // current one.
        getToggleSeparateImageOrientationSetup().setSelected(pMod != null && pMod.isUsingSeparateImageOrientedSetup());

        getPaneResizePortrait().importData(pMod);
        // Landscape is imported only when the model asks for a split setup; otherwise the
        // landscape pane keeps whatever it held before.
        if (getToggleSeparateImageOrientationSetup().isSelected()) {
            getPaneResizeLandscape().importData(pMod);
        }

        // Called explicitly because the switch listener does not fire when the imported value
        // equals the current one, and the layout must still match it.
        stateChanged();

    }

    private void stateChanged() {

        // Both the container content and the titled pane setup depend on this one flag.
        boolean bIsOrientationSeparateSetup = getToggleSeparateImageOrientationSetup().isSelected();

        // Clearing first keeps exactly one child in the container: the titled pane when split, the
        // portrait pane otherwise.
        getPaneImageOrientationContainer().getChildren().clear();
        getPaneImageOrientationContainer().getChildren().add(bIsOrientationSeparateSetup ? getTabImageOrientation() : getPaneResizePortrait());

        if (bIsOrientationSeparateSetup) {

            // Setting portrait as content before the selection is cycled lets the titled pane show
            // portrait settings even before the deferred reselect runs.
            getTabImageOrientation().setContent(getPaneResizePortrait());

            // Deselecting first makes the later reselect a real change. Trace: if the pane is
            // open, deselection collapses it and the update finds no button selected, so content
            // becomes null and the pane stays collapsed; the deferred reselect then finds it
            // collapsed, sets the portrait pane and expands.
            getToggleButtonPortrait().setSelected(false);
            // re-select portrait later so the toggle group listener updates the tab content
            Platform.runLater(() -> getToggleButtonPortrait().setSelected(true));

        }

    }

    private void updateTabImageOrientationContent() {

        // Landscape takes priority if selected, then portrait; with neither selected the content
        // is null.
        getTabImageOrientation().setContent(getToggleButtonLandscape().isSelected() ? getPaneResizeLandscape() : getToggleButtonPortrait().isSelected() ? getPaneResizePortrait() : null);

        // With null content the expanded state is left unchanged, so after a collapse with no
        // button selected the pane stays collapsed.
        if (getTabImageOrientation().getContent() != null) {
            getTabImageOrientation().setExpanded(true);
        }

    }

}
