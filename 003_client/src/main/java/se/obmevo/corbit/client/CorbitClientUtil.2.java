package se.obmevo.corbit.client;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javax.xml.xpath.XPathExpressionException;
import org.w3c.dom.Document;
import se.obmevo.corbit.client.action.ActionRenderer;
import se.obmevo.corbit.client.filter.FilterRenderer;
import se.obmevo.corbit.client.source.SourceRenderer;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.WorkflowComponentCategoryType;
import se.obmevo.core.IVersionModel;
import se.obmevo.core.NotificationData;
import se.obmevo.core.NotificationType;
import se.obmevo.fx.ASetupPane;
import se.obmevo.fx.LBorderPane;
import se.obmevo.fx.OkCancelListener;
import se.obmevo.util.FileUtil;
import se.obmevo.util.StringUtil;
import se.obmevo.util.TextUtil;

/**
 * Static helpers for the client UI: mini lists of workflow components, notification tooltip text,
 * and the roots of the setup and import stages.
 */
public class CorbitClientUtil {

    public static String BULLET = "•";

    /**
     * Builds a list of renderers, one per component of the given category, from the list contents
     * at call time. Later changes to the source list are not reflected, because the renderer list
     * is filled once.
     */
    public static <E extends IStationComponentRenderer<V>, V extends IWComponentModel> ListView<E> createMiniList(WorkflowComponentCategoryType type, Class<E> clsRenderer, EventHandler<MouseEvent> handlerMouseClick) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        ListView<E> lst = new ListView<E>();


        ObservableList<V> lstData = null;
        switch (type) {
            case ACTION:
                // The raw cast lets the category list be viewed as ObservableList<V>; no element
                // is checked here.
                lstData = (ObservableList<V>) (ObservableList) getWComponentManager().actionList();
                break;
            case FILTER:
                lstData = (ObservableList<V>) (ObservableList) getWComponentManager().filterList();
                break;
            case SOURCE:
                lstData = (ObservableList<V>) (ObservableList) getWComponentManager().sourceList();
                break;
            default:
                break;
        }

        // sorted() uses natural ordering, so the models must be comparable to one another.
        SortedList<V> lstSorted = lstData.sorted();

        ObservableList<E> lstRenderer = FXCollections.<E>observableArrayList();

        E renderer = null;
        for (V s : lstSorted) {
            // The renderer class needs a public no-arg constructor, or NoSuchMethodException is
            // thrown. It must also be a Node, because the next line casts it to one.
            renderer = (E) clsRenderer.getConstructor().newInstance();
            ((Node) renderer).getStyleClass().add("small");
            // With a null handler, the items get no click handling.
            if (handlerMouseClick != null) ((Node) renderer).addEventHandler(MouseEvent.MOUSE_CLICKED, handlerMouseClick);
            renderer.setStationComponentModel(s);
            lstRenderer.add(renderer);
        }

        lst.setItems(lstRenderer);

        lstData = null;
        lstSorted = null;
        lstRenderer = null;
        renderer = null;

        return lst;
    }

    public static ListView<ActionRenderer> createMiniListAction(EventHandler<MouseEvent> handlerMouseClick) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        return CorbitClientUtil.createMiniList(WorkflowComponentCategoryType.ACTION, ActionRenderer.class, handlerMouseClick);
    }

    public static ListView<FilterRenderer> createMiniListFilter(EventHandler<MouseEvent> handlerMouseClick) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        return CorbitClientUtil.createMiniList(WorkflowComponentCategoryType.FILTER, FilterRenderer.class, handlerMouseClick);
    }

    public static ListView<SourceRenderer> createMiniListSource(EventHandler<MouseEvent> handlerMouseClick) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        return CorbitClientUtil.createMiniList(WorkflowComponentCategoryType.SOURCE, SourceRenderer.class, handlerMouseClick);
    }

    /**
     * Returns two strings: [0] is the warnings block and [1] is the errors block. Either one is
     * empty when no notification of that type exists, and other types are ignored.
     */
    public static String[] createNotificationTooltip(List<NotificationData> notifications) {
        StringBuffer strWarning = new StringBuffer();
        StringBuffer strError = new StringBuffer();

        for (NotificationData data : notifications) {
            if (data.getType() == NotificationType.WARNING) {
                if (strWarning.length() > 0) strWarning.append("\n");
                // Each line is tab, bullet, space, an optional "[source] " and the text, e.g. "\t•
                // [db] Timeout". An empty source drops the brackets.
                strWarning.append("\t").append(BULLET).append(" ").append((data.getSource().isEmpty()) ? "" : "[" + data.getSource() + "] ").append(data.getText());
            }
            if (data.getType() == NotificationType.ERROR) {
                if (strError.length() > 0) strError.append("\n");
                strError.append("\t").append(BULLET).append(" ").append((data.getSource().isEmpty()) ? "" : "[" + data.getSource() + "] ").append(data.getText());
            }
        }

        // Headers are added after the loop, so they appear only when there is at least one entry.
        if (strWarning.length() > 0) strWarning.insert(0, TextUtil.get("dialogTitleWarning") + "\n");
        if (strError.length() > 0) {
            // The blank-line separator goes in before the error title, so it ends up in front of
            // the title. It is added only when a warnings block precedes it.
            if (strWarning.length() > 0) strError.insert(0, "\n\n");
            strError.insert(0, TextUtil.get("dialogTitleError") + "\n");
        }

        return new String[]{strWarning.toString(), strError.toString()};
    }


    /**
     * Builds the setup stage root: the setup pane in a scroll pane, with a button bar at the
     * bottom. An import stage shows no save button, and its cancel button reads "close".
     */
    private static Region createStageRoot(String strStageUID, ASetupPane<? extends IVersionModel> pnlSetup, OkCancelListener listenerOC, boolean fImportStage) {
        LBorderPane pnlSetupContainer = new LBorderPane();
        if (listenerOC != null) {
            pnlSetupContainer.sceneProperty().addListener((observable, oldScene, newScene) -> _lambda$4(pnlSetup, listenerOC, observable, oldScene, newScene));
        }

        ScrollPane scrollSetup = new ScrollPane();
        scrollSetup.getStyleClass().addAll("setup-scroll");

        // An unbounded max size lets fitToWidth and fitToHeight stretch the pane to the viewport.
        pnlSetup.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        scrollSetup.contentProperty().set(pnlSetup);
        scrollSetup.setFitToWidth(true);
        scrollSetup.setFitToHeight(true);

        pnlSetupContainer.setCenter(scrollSetup);

        HBox pnlSetupButton = new HBox();
        pnlSetupButton.setSpacing(13);
        pnlSetupButton.setAlignment(Pos.CENTER_RIGHT);

        Button btnClose = new Button();
        btnClose.setCancelButton(true);
        btnClose.setText(TextUtil.get("close"));
        // Close shows only while the pane is clean, and cancel and save only while it is dirty, so
        // close and cancel are never visible together. Binding managed to visible keeps hidden
        // buttons from taking space.
        btnClose.visibleProperty().bind(pnlSetup.dirtyProperty().not());
        btnClose.managedProperty().bind(btnClose.visibleProperty());
        btnClose.setOnAction(event -> _lambda$8(strStageUID, event));

        Button btnCancelEdit = new Button();
        btnCancelEdit.setCancelButton(true);
        btnCancelEdit.setText(TextUtil.get("cancel"));
        btnCancelEdit.visibleProperty().bind(pnlSetup.dirtyProperty());
        btnCancelEdit.managedProperty().bind(btnCancelEdit.visibleProperty());
        btnCancelEdit.setOnAction(event -> _lambda$9(strStageUID, event));

        Button btnSave = new Button();
        btnSave.getStyleClass().add("save-button");
        btnSave.setDefaultButton(true);
        btnSave.setText(TextUtil.get("save"));
        btnSave.visibleProperty().bind(pnlSetup.dirtyProperty());
        btnSave.managedProperty().bind(btnSave.visibleProperty());
        // Save is enabled only when the pane is dirty and can save.
        btnSave.disableProperty().bind(pnlSetup.dirtyProperty().not().or(pnlSetup.canSaveProperty().not()));
        btnSave.setOnAction(event -> _lambda$10(pnlSetup, listenerOC, strStageUID, event));

        pnlSetup.canSaveProperty().addListener((observable, oldValue, newValue) -> _lambda$11(btnSave, observable, oldValue, newValue));


        if (fImportStage) {
            btnCancelEdit.setText(TextUtil.get("close"));
            pnlSetupButton.getChildren().addAll(btnClose, btnCancelEdit);
        } else {

            pnlSetupButton.getChildren().addAll(btnClose, btnCancelEdit, btnSave);
        }


        LBorderPane pnlB = new LBorderPane();
        pnlB.getStyleClass().addAll("setup-button-container");

        HBox pnlDB = new HBox();
        if (pnlSetup.dialogBottomProperty().get() != null) {
            pnlDB.getChildren().add((Node) pnlSetup.dialogBottomProperty().get());
        }

        // Width left for the bottom node is the container width minus the button bar, pnlB's side
        // insets and 2. For example, 800 - 250 - 10 - 10 - 2 = 528. dirty is a dependency because
        // it changes which buttons show, and so the bar's width.
        pnlDB.maxWidthProperty().bind(Bindings.createDoubleBinding(
                () -> pnlSetupContainer.getWidth() - pnlSetupButton.prefWidth(-1) - 0d - pnlB.getInsets().getLeft() - pnlB.getInsets().getRight() - 2d,
                pnlSetupContainer.widthProperty(), pnlSetupButton.prefWidthProperty(), pnlSetup.dirtyProperty()
        ));


        pnlB.setCenter(pnlDB);
        pnlB.setRight(pnlSetupButton);
        HBox.setHgrow(pnlSetupButton, Priority.ALWAYS);
        StackPane.setAlignment(pnlDB, Pos.BASELINE_LEFT);
        StackPane.setAlignment(pnlSetupButton, Pos.BASELINE_RIGHT);
        HBox.setHgrow(pnlSetupButton, Priority.ALWAYS);

        pnlSetupContainer.setBottom(pnlB);

        return pnlSetupContainer;
    }

    /**
     * Builds the import wizard root. Previous is disabled at step 0 and hidden when there is at
     * most one step. Next shows while the current step is below the total, and save shows only
     * when it equals the total. With 3 steps, the steps run from 0 to 3 and save appears at 3.
     */
    private static Region createStageRootImport(String strStageUID, ImportConflictPane pnlSetup, OkCancelListener listenerOC) {
        LBorderPane pnlSetupContainer = new LBorderPane();
        if (listenerOC != null) {
            pnlSetupContainer.sceneProperty().addListener((observable, oldScene, newScene) -> _lambda$14(pnlSetup, listenerOC, observable, oldScene, newScene));
        }

        ScrollPane scrollSetup = new ScrollPane();
        scrollSetup.getStyleClass().addAll("setup-scroll");

        pnlSetup.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        scrollSetup.contentProperty().set(pnlSetup);
        scrollSetup.setFitToWidth(true);
        scrollSetup.setFitToHeight(true);

        pnlSetupContainer.setCenter(scrollSetup);

        HBox pnlSetupButton = new HBox();
        pnlSetupButton.setSpacing(13);
        pnlSetupButton.setAlignment(Pos.CENTER_RIGHT);

        Button btnCancelEdit = new Button();
        btnCancelEdit.setCancelButton(true);
        btnCancelEdit.setText(TextUtil.get("cancel"));
        // Visibility is never bound here, so cancel always shows.
        btnCancelEdit.managedProperty().bind(btnCancelEdit.visibleProperty());
        btnCancelEdit.setOnAction(event -> _lambda$18(strStageUID, event));

        Button btnPrevious = new Button();
        btnPrevious.setCancelButton(false);
        btnPrevious.setText(TextUtil.get("previous"));
        btnPrevious.disableProperty().bind(pnlSetup.currentStepProperty().greaterThan(0).not());
        btnPrevious.visibleProperty().bind(pnlSetup.totalStepsProperty().greaterThan(1));
        btnPrevious.managedProperty().bind(btnPrevious.visibleProperty());
        btnPrevious.setOnAction(event -> _lambda$19(pnlSetup, event));

        Button btnNext = new Button();
        btnNext.setCancelButton(false);
        btnNext.setText(TextUtil.get("next"));
        // getTotalSteps() is read once when binding. A later change to the total does not move
        // next or save.
        btnNext.disableProperty().bind(pnlSetup.currentStepProperty().lessThan(pnlSetup.getTotalSteps()).not());
        btnNext.visibleProperty().bind(pnlSetup.currentStepProperty().lessThan(pnlSetup.getTotalSteps()));
        btnNext.managedProperty().bind(btnNext.visibleProperty());
        btnNext.setOnAction(event -> _lambda$20(pnlSetup, event));

        Button btnSave = new Button();
        btnSave.getStyleClass().add("save-button");
        btnSave.setDefaultButton(true);
        btnSave.setText(TextUtil.get("save"));
        btnSave.visibleProperty().bind(pnlSetup.currentStepProperty().isEqualTo(pnlSetup.getTotalSteps()));
        btnSave.managedProperty().bind(btnSave.visibleProperty());
        btnSave.setOnAction(event -> _lambda$21(pnlSetup, listenerOC, strStageUID, event));
        pnlSetup.canSaveProperty().addListener((observable, oldValue, newValue) -> _lambda$22(btnSave, observable, oldValue, newValue));


        pnlSetupButton.getChildren().addAll(btnCancelEdit, btnPrevious, btnNext, btnSave);


        HBox pnlB = new HBox(8);
        pnlB.getStyleClass().addAll("setup-button-container");

        LBorderPane pnlDB = new LBorderPane();
        if (pnlSetup.dialogBottomProperty().get() != null) {
            pnlDB.setLeft((Node) pnlSetup.dialogBottomProperty().get());
        }
        pnlB.getChildren().add(pnlDB);
        HBox.setHgrow(pnlDB, Priority.ALWAYS);

        pnlB.getChildren().add(pnlSetupButton);

        AnchorPane.setLeftAnchor(pnlDB, 13d);
        AnchorPane.setTopAnchor(pnlDB, 13d);
        AnchorPane.setRightAnchor(pnlSetupButton, 13d);
        AnchorPane.setTopAnchor(pnlSetupButton, 8d);
        AnchorPane.setBottomAnchor(pnlSetupButton, 8d);

        pnlSetupContainer.setBottom(pnlB);

        return pnlSetupContainer;
    }

    public static TitledPane createTitledPane() {
        TitledPane pnl = new TitledPane();
        // Max height is unbounded so the pane can grow to fill its parent.
        pnl.contentProperty().addListener((observable, oldNode, newNode) -> _lambda$24(observable, oldNode, newNode));
        pnl.setMaxHeight(Double.MAX_VALUE);
        return pnl;
    }

    public static Label createTitleLabel(String strTitle) {
        Label lbl = new Label();
        lbl.setText(strTitle);
        return lbl;
    }

    /**
     * Any failure while reading, parsing or importing is caught and only logged, so the caller
     * gets no exception from this body.
     */
    public static void doImport(File file) throws IOException, XPathExpressionException, IllegalArgumentException {
        Document doc = null;
        CorbitClient.debug("File is dropped: " + file);

        try {
            doc = StringUtil.getXMLDocument(FileUtil.readFile(file));
            CorbitClientUtil.doImport(file.getName(), doc, false);
        } catch (Throwable e) {
            CorbitClient.debug("Import error", e);
        }
    }

}
