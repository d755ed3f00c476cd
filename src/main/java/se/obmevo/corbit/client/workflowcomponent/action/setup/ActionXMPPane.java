/*
 * Setup pane for an XMP action that edits a list of XMP insert entries inside an expandable titled
 * container whose title shows the entry count. dataModelChanged refills the list from the model's
 * entries, and updateToDataModel writes the list back under the "editXMPList" key. Both directions
 * pass each entry through createEditableCopy. Edits made in the list reach the inherited
 * invalidation listener through the list's latest-change-time property.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.workflowcomponent.action.ClientActionXMPModel;
import se.obmevo.corbit.client.xmp.EditXMPListPane;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.XMPInsertModel;
import se.obmevo.corbit.common.wcomponent.action.ActionXMPModel;
import se.obmevo.util.TextUtil;

public class ActionXMPPane extends AActionSetupPane
{
//=========================================================================== Variable ===
    private TitledPane mpnlEditContainer;
    /**
     * Created lazily by getListEdit, which is also what the constructor's call to
     * getPaneEditContainer ends up building.
     */
    private EditXMPListPane mlstEdit;
//=========================================================================== Constructor ===
    public ActionXMPPane ()
    {
        getPaneEditContainer().setExpanded(true);
    }
//=========================================================================== Public ===
    @Override
    public AWorkflowActionModel createModel()
    {
        return new ClientActionXMPModel();
    }
//=========================================================================== Protected ===
    @Override
    protected void dataModelChanged(AWorkflowActionModel mod)
    {
        // The list is cleared and refilled while holding the list pane's monitor, so other code
        // synchronized on the same object never sees it half-filled.
        synchronized (getListEdit())
        {
            getListEdit().getItems().clear();
            // A null model leaves the list empty.
            if (mod != null)
            {
                for (XMPInsertModel edit : ((ActionXMPModel) mod).getEdits())
                {
                    // Each model entry is cast back to XMPInsertModel because createEditableCopy
                    // is used through a more general return type.
                    getListEdit().getItems().add((XMPInsertModel) edit.createEditableCopy());
                }
            }
        }

        super.dataModelChanged(mod);
    }

    @Override
    protected void fillContent(Pane pnlContent)
    {
        pnlContent.getChildren().addAll(getNameAndDescription(), getPaneSource(), getPaneEditContainer());
    }

    @Override
    protected String getDefaultNameFromUI()
    {
        return TextUtil.get("XMP");
    }

    private EditXMPListPane getListEdit()
    {
        if(mlstEdit == null)
        {
            mlstEdit = new EditXMPListPane ();
            mlstEdit.latestChangeTimeProperty().addListener(getInvalidationListener());
        }
        return mlstEdit;
    }

    protected TitledPane getPaneEditContainer()
    {
        if(mpnlEditContainer == null)
        {
            mpnlEditContainer = CorbitClientUtil.createTitledPane();
            mpnlEditContainer.setContent(getListEdit());
            // The title is the localized editingOptions text followed by " - #" and the item
            // count; for example, three entries end the title with " - #3". The title is
            // recomputed when the list pane's item-count property changes.
            mpnlEditContainer.textProperty().bind(Bindings.createStringBinding(() ->
            {
                return TextUtil.get("editingOptions") + " - #" + getListEdit().getItems().size();
            }, getListEdit().getPaneList().itemCountProperty()));

            // Places the list's controller node in the title bar of the container.
            mpnlEditContainer.setGraphic(getListEdit().getControllerNode());
            mpnlEditContainer.setMaxWidth(Double.MAX_VALUE);
            GridPane.setHgrow(mpnlEditContainer, Priority.ALWAYS);

        }
        return mpnlEditContainer;
    }

    @Override
    public List<String> getSupportedClassIDs()
    {
        return Arrays.asList("system.action.xmp");
    }

    @Override
    protected void updateToDataModel(AWorkflowActionModel mod)
    {
        List<XMPInsertModel> lst = new ArrayList<>();

        for (XMPInsertModel edit : getListEdit().getItems())
        {
            lst.add((XMPInsertModel) edit.createEditableCopy());
        }
        ((ActionXMPModel) mod).setList("editXMPList", lst);

        super.updateToDataModel(mod);
    }

//=========================================================================== Private ===
}
