/*
 * Builds a dialog pane for restoring a server-side system backup and runs the restore. The content
 * area stacks a loading view over a selection view, and the private show method switches between
 * them. reset shows the loading view and then fills the backup combo box from ServerBridge.
 * Picking a backup rebuilds a two-column grid of table toggles, one per table of that backup. The
 * restore button sends the chosen table IDs to the server and, if the restore succeeds, hides the
 * window and logs the client out. Every widget is built lazily by its getter and kept in a field,
 * so each getter always returns the same instance.
 */
package se.obmevo.corbit.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import se.obmevo.fx.AChangePane;
import se.obmevo.fx.BToggleSwitch;
import se.obmevo.fx.LBorderPane;
import se.obmevo.util.TextUtil;

/**
 * A Pane to restore a backup from the server<br/>
 * <br/>
 * A backup is restored by executing the following steps;<br/>
 * <br/>
 * <ul>
 * <li>Select an existing backup</li>
 * <li>(Select the tables to restore - or restore all tables)</li>
 * <li>Click the restore button</li>
 * <li>After a successful restore the client is logged out</li>
 * </ul>
 */
public class RestoreSystemBackupPane extends AChangePane {

    private VBox mpnlMain; /* Main pane */
    private StackPane mpnlContent; /* Main content pane */
    private StackPane mpnlLoading; /* Loading view */
    private Label mlblLoading; /* Loading label */
    private StackPane mpnlRestoring; /* Restoring view */
    private Label mlblRestoreStatus; /* Restoring status label */
    private LBorderPane mpnlSelect; /* Server side tables selection pane */
    private SystemBackupComboBox mcmbItem; /* The available backup items */
    private ScrollPane mscrollTableSelection;
    private GridPane mpnlTableSelect;
    private BToggleSwitch mtoggleRestoreAllTables;
    /**
     * Keyed by table ID of the selected backup; emptied and refilled by resetTableView, so it
     * holds only the tables of the current backup.
     */
    private Map<String, BToggleSwitch> mmapTableToggle; /* Table to Toggle mapping */
    private HBox mpnlWarning; /* Warning panel */
    private Label mlblWarning; /* Warning label */
    private HBox mpnlBottom; /* Buttons container pane */
    private Button mbtnClose; /* Cancel button */
    private Button mbtnSave; /* Restore button */

    /**
     * The whole widget tree is built here through getPaneMain, whose lazy getters create the
     * children on first use.
     */
    public RestoreSystemBackupPane() {
        super();
        getStyleClass().add("restore-panel");
        getChildren().add(getPaneMain());
    }

    @Override
    protected void clearImpl() {
        // Nothing to do
    }

    /**
     * To create a toggle for the given table<br/>
     * <br/>
     * This method takes care of programmatically defining the toggle settings...such as text, etc
     * 
     * @param strTableID
     * @return BToggleSwitch
     */
    protected BToggleSwitch createTableToggle( String strTableID ) {
        // Known IDs with either the FT_ or CORBIT_ prefix get the same localized title; any other
        // ID, such as "X_TABLE", is shown as its raw text.
        BToggleSwitch toggle = new BToggleSwitch();
        String strTitle = strTableID;

        switch (strTableID) {
            case "FT_CUSTOMIZED_IPTC":
                //fall through
            case "CORBIT_CUSTOMIZED_IPTC":
                strTitle = TextUtil.get( "customIPTC" );
                break;
            case "FT_CUSTOMIZED_XMP":
                //fall through
            case "CORBIT_CUSTOMIZED_XMP":
                strTitle = TextUtil.get( "customXMP" );
                break;
            case "FT_EXTERNAL_TOOL":
                //fall through
            case "CORBIT_EXTERNAL_TOOL":
                strTitle = TextUtil.get( "integrations" );
                break;
            case "FT_SMTP":
                //fall through
            case "CORBIT_SMTP":
                strTitle = TextUtil.get( "smtp" );
                break;
            case "FT_WCOMPONENT":
                //fall through
            case "CORBIT_WCOMPONENT":
                strTitle = TextUtil.get( "workflowComponents" );
                break;
            case "FT_CONFIG":
                //fall through
            case "CORBIT_CONFIG":
                strTitle = TextUtil.get( "generalConfiguration" );
                break;
            case "FT_SYSBUCKET":
                //fall through
            case "CORBIT_SYSBUCKET":
                strTitle = TextUtil.get( "systemBuckets" );
                break;
            case "FT_USER":
                //fall through
            case "CORBIT_USER":
                strTitle = TextUtil.get( "userSetup" );
                break;
            case "FT_WORKFLOW":
                //fall through
            case "CORBIT_WORKFLOW":
                strTitle = TextUtil.get( "workflows" );
                break;
            case "CORBIT_COMMONRESOURCES":
                strTitle = TextUtil.get( "commonResources" );
                break;
        }

        toggle.setText( strTitle );
        // While "restore all" is on, the single-table toggles are disabled but keep their own
        // state, so turning it off brings back the previous choice.
        toggle.disableProperty().bind( getToggleRestoreAllTables().selectedProperty() );
        // New toggles start selected, so turning "restore all" off still restores every table
        // until the user deselects some.
        toggle.setSelected( true );

        GridPane.setMargin( toggle, new Insets( 2.0f, 8.0f, 2.0f, 0.0f ));
        return toggle;
    }

    private void doRestore() {
        // show only changes the loading and selection views, so this call hides both of them.
        show( getPaneRestoring() );
        
        Platform.runLater( () -> {
            SystemBackupItem item = getComboItems().getValue();
            List<String> lstTableID = new ArrayList<String>();

            // The list follows HashMap iteration order, not the order of the grid.
            for (String strID : tableToggles().keySet()) {
                if (getToggleRestoreAllTables().isSelected()
                        || tableToggles().get( strID ).isSelected()) {
                    lstTableID.add( strID );
                }
            }

            // With nothing selected the server is not called.
            if ( ! lstTableID.isEmpty()) {
                // A false result leaves the client logged in.
                if (ServerBridge.getCommonInstance().doRestoreSystemBackup( item.getName(), lstTableID )) {
                    getScene().getWindow().hide();
                    CorbitClient.logout( true );
                }
            }
        }  );
    }

    private Button getButtonClose() {
        if (mbtnClose == null) {
            mbtnClose = new Button( TextUtil.get( "cancel" ));
            mbtnClose.setOnAction( evt -> {
                getScene().getWindow().hide();
            } );
        }
        return mbtnClose;
    }

    private Button getButtonSave() {
        if (mbtnSave == null) {
            mbtnSave = new Button( TextUtil.get( "restore" ));
            mbtnSave.setOnAction( evt -> {
                // The restore work is queued with runLater, so this hide runs before the server
                // call.
                doRestore();
                getScene().getWindow().hide();
            } );
            // The button is enabled only while a backup is chosen in the combo box.
            mbtnSave.disableProperty().bind( Bindings.createBooleanBinding( () -> {
                return getComboItems().getValue() == null;
            }, getComboItems().valueProperty() ));
        }
        return mbtnSave;
    }

    private SystemBackupComboBox getComboItems() {
        if (mcmbItem == null) {
            mcmbItem = new SystemBackupComboBox();
            // Any value change, including a change to null when the items are cleared, rebuilds
            // the table toggles for the new value.
            mcmbItem.valueProperty().addListener( (o, oldV, newV) -> {
                resetTableView();
            } );
        }
        return mcmbItem;
    }

    private Label getLabelLoading() {
        if (mlblLoading == null) {
            mlblLoading = new Label();
            mlblLoading.getStyleClass().add( "title1" );
            mlblLoading.setText( TextUtil.get( "loading" ) + "\u2026" );
        }
        return mlblLoading;
    }

    private Label getLabelRestoringStatus() {
        if (mlblRestoreStatus == null) {
            mlblRestoreStatus = new Label();
            mlblRestoreStatus.getStyleClass().add( "title1" );
            mlblRestoreStatus.setText("");
        }
        return mlblRestoreStatus;
    }

    private Label getLabelWarning() {
        if (mlblWarning == null) {
            mlblWarning = new Label();
            mlblWarning.getStyleClass().add( "warning-label" );
            mlblWarning.setText( TextUtil.get( "warning-restoreConsequences" ) );
        }
        return mlblWarning;
    }

    private HBox getPaneBottom() {
        if (mpnlBottom == null) {
            mpnlBottom = new HBox();
            mpnlBottom.setAlignment( Pos.CENTER_RIGHT );
            mpnlBottom.getStyleClass().add( "button-container" );
            mpnlBottom.getChildren().add( getButtonClose() );
            mpnlBottom.getChildren().add( getButtonSave() );
        }
        return mpnlBottom;
    }

    private StackPane getPaneContent() {
        if (mpnlContent == null) {
            mpnlContent = new StackPane();
            mpnlContent.setMaxSize( Double.MAX_VALUE, Double.MAX_VALUE );
            mpnlContent.getStyleClass().addAll( new String[]{ "container", "restore-pane-container" });
            // Both views sit in one StackPane, and show sets which one is visible.
            mpnlContent.getChildren().addAll( new Node[] { getPaneLoading(), getPaneSelection()} );
        }
        return mpnlContent;
    }

    private StackPane getPaneLoading() {
        if (mpnlLoading == null) {
            mpnlLoading = new StackPane();
            mpnlLoading.setMaxSize( Double.MAX_VALUE, Double.MAX_VALUE );
            mpnlLoading.getStyleClass().add( "loading-panel" );
            mpnlLoading.getChildren().add( getLabelLoading() );
        }
        return mpnlLoading;
    }

    private VBox getPaneMain() {
        if (mpnlMain == null) {
            mpnlMain = new VBox();
            mpnlMain.getChildren().add( getPaneContent() );
            mpnlMain.getChildren().add( getPaneWarning() );
            mpnlMain.getChildren().add( getPaneBottom() );

            // The content area takes all extra height, leaving the warning and button rows at
            // their preferred size.
            VBox.setVgrow( getPaneContent(), Priority.ALWAYS );
        }
        return mpnlMain;
    }

    private StackPane getPaneRestoring() {
        if (mpnlRestoring == null) {
            mpnlRestoring = new StackPane();
            mpnlRestoring.setMaxSize( Double.MAX_VALUE, Double.MAX_VALUE );
            mpnlRestoring.getStyleClass().add( "restoring-panel" );
            mpnlRestoring.getChildren().add( getLabelRestoringStatus() );
        }
        return mpnlRestoring;
    }

    private LBorderPane getPaneSelection() {
        if (mpnlSelect == null) {
            mpnlSelect = new LBorderPane();
            mpnlSelect.setMaxSize( Double.MAX_VALUE, Double.MAX_VALUE );
            mpnlSelect.getStyleClass().add( "selection-panel" );

            HBox pnlToggle = new HBox();
            pnlToggle.setAlignment( Pos.BASELINE_CENTER );
            // The top margin lines the switch up under the combo box.
            HBox.setMargin( getToggleRestoreAllTables(), new Insets( 13.0f, 0.0f, 0.0f, 0.0f ) );
            pnlToggle.getChildren().add( getToggleRestoreAllTables() );
            VBox pnlTop = new VBox();
            pnlTop.setSpacing( 8.0f );
            pnlTop.setAlignment( Pos.BASELINE_CENTER );
            pnlTop.getChildren().add( getComboItems() );
            pnlTop.getChildren().add( pnlToggle );
            mpnlSelect.setTop( pnlTop );

            VBox pnlCenter = new VBox();
            pnlCenter.setSpacing( 8.0f );
            pnlCenter.getStyleClass().add( "container" );
            pnlCenter.getChildren().add( getScrollTableSelection() );
            mpnlSelect.setCenter( pnlCenter );
        }
        return mpnlSelect;
    }

    private GridPane getPaneTableSelection() {
        if (mpnlTableSelect == null) {
            mpnlTableSelect = new GridPane();
        mpnlTableSelect.setMaxSize( Double.MAX_VALUE, Double.MAX_VALUE );
            mpnlTableSelect.getStyleClass().addAll( new String[]{ "table-selection-panel"});
        }
        return mpnlTableSelect;
    }

    private HBox getPaneWarning() {
        if (mpnlWarning == null) {
            mpnlWarning = new HBox();
            mpnlWarning.setAlignment( Pos.CENTER_LEFT );
            mpnlWarning.getStyleClass().add( "warning-container" );
            mpnlWarning.getChildren().add( getLabelWarning() );
        }
        return mpnlWarning;
    }

    protected ScrollPane getScrollTableSelection() {
        if (mscrollTableSelection == null) {
            mscrollTableSelection = new ScrollPane();
            mscrollTableSelection.getStyleClass().addAll( new String[]{ "table-selection-scroll"});
            mscrollTableSelection.setContent( getPaneTableSelection() );
            mscrollTableSelection.setFitToWidth( true );
        }
        return mscrollTableSelection;
    }

    protected BToggleSwitch getToggleRestoreAllTables() {
        if (mtoggleRestoreAllTables == null) {
            mtoggleRestoreAllTables = new BToggleSwitch();
            mtoggleRestoreAllTables.setText( TextUtil.get( "restoreAll" ));
            // The switch is shown only once a backup is chosen; the binding tracks the combo box
            // value.
            mtoggleRestoreAllTables.visibleProperty().bind( Bindings.createBooleanBinding( () -> {
                boolean fDisable = true;

                fDisable = getComboItems().getValue() == null;
                return !fDisable;
            }, getComboItems().valueProperty() ));
        }
        return mtoggleRestoreAllTables;
    }

    private void loadRestoreItemsFromServer() {
        // Clearing the items can set the combo value to null, which fires resetTableView and
        // empties the grid.
        getComboItems().getItems().clear();

        // The server call runs inside a runLater task queued by reset, so it runs on the FX
        // application thread.
        List<SystemBackupItem> lst = ServerBridge.getCommonInstance().doGetSystemBackupItems();
        for (SystemBackupItem item : lst) {
            getComboItems().getItems().add( item );
        }
        lst = null;

        // Show the selection content pane
        Platform.runLater( () -> {
            // Waits 500 ms on the FX application thread before the selection view replaces the
            // loading view.
            try { Thread.sleep( 500 ); } catch ( InterruptedException e ) { /* Nothing to do */ }
            show( getPaneSelection() );
        } );
    }

    public void reset() {
        // The loading view is shown first, and the server items are fetched in a later pulse so
        // this change can be drawn.
        show( getPaneLoading() );
        Platform.runLater( () -> {
            try { Thread.sleep( 100 ); } catch ( InterruptedException e ) { /* Nothing to do */ }
            loadRestoreItemsFromServer();
        } );
    }

    private void resetTableView() {
        SystemBackupItem item = getComboItems().getValue();
        BToggleSwitch toggle = null;
        tableToggles().clear();
        // Old toggles are removed from both the map and the grid before the new backup's tables
        // are added.
        getPaneTableSelection().getChildren().clear();

        int iRow = 0;
        int iCol = 0;
        if (item != null) {
            for (String strTable : item.tableItems()) {
                toggle = createTableToggle( strTable );
                tableToggles().put( strTable, toggle );
                // Fills two columns per row: for tables A, B, C, A goes to column 0 row 0, B to
                // column 1 row 0, and after the column reset C goes to column 0 row 1.
                getPaneTableSelection().add( toggle, iCol++, iRow );
                if (iCol > 1) {
                    iCol = 0;
                    iRow += 1;
                }
            }
        }
        // Each new backup choice starts with "restore all" switched on.
        getToggleRestoreAllTables().setSelected( true );
        // The window is resized to fit the new grid, so this pane must already sit in a scene with
        // a window.
        getScene().getWindow().sizeToScene();

        item = null;
        toggle = null;
    }

    private void show( Node node ) {
        // Visibility is set with equals, so a node other than these two leaves both hidden.
        getPaneLoading().setVisible( node.equals( getPaneLoading() ));
        getPaneSelection().setVisible( node.equals( getPaneSelection() ));
    }

    private Map<String, BToggleSwitch> tableToggles() {
        if (mmapTableToggle == null) {
            mmapTableToggle = new HashMap<String, BToggleSwitch>();
        }
        return mmapTableToggle;
    }
}
