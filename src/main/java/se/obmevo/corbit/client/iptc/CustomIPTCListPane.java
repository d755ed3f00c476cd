/*
 * Lists custom IPTC definitions from the custom IPTC manager and edits each one in a fresh
 * CustomIPTCSetupPane. Every cell opens the editor from its edit action or a double click. Editing
 * takes place in a separate stage whose title joins a localized prefix with the setup pane's
 * window title. New items start as empty IPTCModel objects, and the filter keeps models whose name
 * contains the typed text, ignoring case.
 */
package se.obmevo.corbit.client.iptc;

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
import se.obmevo.corbit.common.IPTCModel;
import se.obmevo.core.IVersionModel;
import se.obmevo.fx.ASetupPane;
import se.obmevo.fx.OkCancelListener;
import se.obmevo.util.TextUtil;

public class CustomIPTCListPane extends ACorbitSetupListView<IPTCModel> implements CorbitTransferNavigatorContent
{
    public CustomIPTCListPane()
    {
        // The factory ignores the model it is given and always returns a new setup pane.
        super(CorbitClientUtil.getCustomIPTCManager(), mod -> new CustomIPTCSetupPane());
        
        // Deferred to a later turn of the FX thread, so it runs after the constructor and after
        // whatever the caller does next on that thread.
        Platform.runLater(() -> hasControlNodeProperty().set(false));
        getStyleClass().addAll("iptc-list");
        
        textSetupTitleProperty().set(TextUtil.get("IPTCSetup"));
        
        setFilterVisible(false, false, true);
        
    }
    
    @Override
    protected Callback<ListView<IPTCModel>, ListCell<IPTCModel>> createCellFactory()
    {
        return new Callback<ListView<IPTCModel>, ListCell<IPTCModel>>()
        {
            
            @Override
            public ListCell<IPTCModel> call(ListView<IPTCModel> param)
            {
                final CustomIPTCListCell renderer = new CustomIPTCListCell();
                
                // Open the edit window on the cell's edit action.
                renderer.setOnEditAction(e -> startEdit(renderer.getItem(), null));
                
                // Handle the double click on list cell to open preferences window for editing.
                renderer.addEventHandler(MouseEvent.MOUSE_CLICKED, evt ->
                {
                    // Only a double click that is not a popup trigger opens the editor, so single
                    // clicks and context-menu clicks do not.
                    if (evt.getClickCount() == 2 && !evt.isPopupTrigger())
                        startEdit(renderer.getItem(), null);
                });
                
                return renderer;
            }
        };
    }
    
    @Override
    public IPTCModel createDefaultModel(String strTypeID)
    {
        // strTypeID is ignored; every new model is a plain IPTCModel.
        return new IPTCModel();
    }
    
    @Override
    protected Node createNodeEmpty()
    {
        return createEmptyLabel(TextUtil.get("noItemCreated"));
    }
    
    @Override
    protected IPTCModel createNewModel(String strTypeID)
    {
        // New and default models are therefore the same.
        return createDefaultModel(strTypeID);
    }
    
    @Override
    protected Predicate<IPTCModel> createPredicate()
    {
        final String strText = getTextFieldFilter().getText();
        // Null or empty filter text gives a null predicate, not one that accepts everything.
        final Predicate<IPTCModel> p = strText == null || strText.isEmpty() ? null : new Predicate<IPTCModel>()
        {
            @Override
            public boolean test(IPTCModel t)
            {
                // The match is a substring test on lowercased text; for example, the filter "Cap"
                // becomes "cap" and matches the name "Caption".
                final String strLowerCaseFilter = strText.toLowerCase();
                
                if (t.getName().toLowerCase().contains(strLowerCaseFilter))
                    return true;
                
                return false;
            }
        };
        return p;
    }
    
    @Override
    protected Scene createSceneForEdit(final String strStageUID, final ASetupPane<?> pnlSetup, OkCancelListener listenerOC)
    {
        // The cast narrows the wildcard setup pane to the version-model form that createEditScene
        // takes.
        return CorbitClientUtil.createEditScene(strStageUID, (ASetupPane<? extends IVersionModel>) pnlSetup, listenerOC);
    }
    
    @Override
    public Node getControllerNode()
    {
        return getPaneControl();
    }
    
    @Override
    protected boolean isEditingInOwnScene()
    {
        return true;
    }
    
    @Override
    protected void stageCreated(Stage stage, ASetupPane<?> pnlSetup)
    {
        // Any earlier title binding is dropped. The new title is the customIPTC text, " - ", then
        // the pane's window title, for example "<prefix> - Caption", and it is recomputed whenever
        // that window title changes.
        stage.titleProperty().unbind();
        stage.titleProperty().bind(Bindings.createStringBinding(() -> new StringBuilder(TextUtil.get("customIPTC")).append(" - ").append(pnlSetup.windowTitleProperty().get()).toString(),
                pnlSetup.windowTitleProperty()));
    }
    
}
