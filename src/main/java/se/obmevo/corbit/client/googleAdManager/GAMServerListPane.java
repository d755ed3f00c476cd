/*
 * A setup list of GAM server models, backed by the GAM server manager, that opens a
 * GAMServerSetupPane to edit an entry. Editing starts from a cell's edit action or from a double
 * click. The filter text becomes a case-insensitive name predicate. Edits happen in a separate
 * scene whose stage title follows the setup pane's window title. New and default models are both
 * plain ClientGAMServerModel instances.
 */
package se.obmevo.corbit.client.googleAdManager;

import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.util.Callback;

import se.obmevo.corbit.client.ACorbitSetupListView;
import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.CorbitTransferNavigatorContent;
import se.obmevo.corbit.common.googleAdManager.GAMServerModel;
import se.obmevo.core.IVersionModel;
import se.obmevo.fx.ASetupPane;
import se.obmevo.fx.OkCancelListener;
import se.obmevo.util.TextUtil;

public class GAMServerListPane extends ACorbitSetupListView<GAMServerModel>
        implements
            CorbitTransferNavigatorContent
{

    public GAMServerListPane()
    {
        super(CorbitClientUtil.getGAMServerManager(),
                mod -> new GAMServerSetupPane());
        // Deferred to a later run of the FX event loop, so it is applied after the constructor and
        // any code that runs before that queued task.
        Platform.runLater(() -> hasControlNodeProperty().set(false));
        getStyleClass().addAll(new String[]{"GAM-server-list"});
        textSetupTitleProperty().set(TextUtil.get("GAMServerSetup"));
        setFilterVisible(false, false, true);
    }

    @Override
    protected Callback<ListView<GAMServerModel>, ListCell<GAMServerModel>> createCellFactory()
    {
        return new Callback<ListView<GAMServerModel>, ListCell<GAMServerModel>>()
        {

            @Override
            public ListCell<GAMServerModel> call(
                    ListView<GAMServerModel> param)
            {
                GAMServerListCell renderer = new GAMServerListCell();
                // The edit action and a double click below both start editing the same cell's
                // current item.
                renderer.setOnEditAction((e) -> startEdit(renderer.getItem(),
                        null));
                renderer.addEventHandler(MouseEvent.MOUSE_CLICKED,
                        (evt) -> {
                    // Clicks that are popup triggers are skipped, so a context-menu click does not
                    // also open the editor.
                    if (evt.getClickCount() == 2
                            && !evt.isPopupTrigger())
                    {
                        startEdit(renderer.getItem(), null);
                    }
                });

                return renderer;
            }
        };
    }

    @Override
    public GAMServerModel createDefaultModel(String strTypeID)
    {
        // The type id is ignored; every call gives a new ClientGAMServerModel.
        return new ClientGAMServerModel();
    }

    @Override
    protected Node createNodeEmpty()
    {
        return createEmptyLabel(TextUtil.get("noItemCreated"));
    }

    @Override
    protected GAMServerModel createNewModel(String strTypeID)
    {
        return createDefaultModel(strTypeID);
    }

    @Override
    protected Predicate<GAMServerModel> createPredicate()
    {
        String strText = getTextFieldFilter().getText();
        // An empty or null filter gives null rather than a predicate. Any other text matches names
        // that contain it, ignoring case: the filter "Prod" matches the name "my production".
        Predicate<GAMServerModel> p
                = (strText == null || strText.isEmpty())
                        ? null
                        : new Predicate<GAMServerModel>()
                {

                    @Override
                    public boolean test(GAMServerModel t)
                    {
                        //Get the lowercase of our filter text.
                        String strLowerCaseFilter = strText.toLowerCase();

                        if (t.getName().toLowerCase().contains(strLowerCaseFilter))
                            return true;

                        return false;
                    }
                };
        return p;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Scene createSceneForEdit(String strStageUID, ASetupPane<?> pnlSetup,
            OkCancelListener listenerOC)
    {
        // The unchecked cast lets the generic setup pane be passed to createEditScene, which takes
        // a pane over IVersionModel.
        return CorbitClientUtil.createEditScene(strStageUID,
                (ASetupPane<? extends IVersionModel>) pnlSetup, listenerOC);
    }

    @Override
    public Node getControllerNode()
    {
        return getPaneControl();
    }

    @Override
    protected boolean isEditingInOwnScene()
    {
        // Returning true pairs with createSceneForEdit and stageCreated, which supply that scene
        // and its title.
        return true;
    }

    @Override
    protected void stageCreated(Stage stage, ASetupPane<?> pnlSetup)
    {
        // Any earlier binding on the title is dropped before the new one is set.
        stage.titleProperty().unbind();
        // The title is rebuilt each time the pane's window title changes. A window title of "Prod"
        // gives "GAM - Prod".
        stage.titleProperty().bind(Bindings.createStringBinding(() -> {

            StringBuilder sb = new StringBuilder("GAM");
            sb.append(" - ").append(pnlSetup.windowTitleProperty().get());
            return sb.toString();
        }, pnlSetup.windowTitleProperty()));
    }
}
