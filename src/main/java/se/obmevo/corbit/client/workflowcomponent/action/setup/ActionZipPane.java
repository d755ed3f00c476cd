/*
 * Setup pane for a zip action that collects an ordered list of source strings in a titled wrapper,
 * plus a destination pane. dataModelChanged turns the model's source strings into
 * OrderedStringModel items numbered from 0. updateToDataModel reads their values back in list
 * order under the "sourceList" key. The wrapper title shows the source count, and the default name
 * is built from the destination pane's default name.
 */
package se.obmevo.corbit.client.workflowcomponent.action.setup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.Pane;

import se.obmevo.corbit.client.workflowcomponent.action.ClientActionZipModel;
import se.obmevo.corbit.common.AWorkflowActionModel;
import se.obmevo.corbit.common.wcomponent.action.ActionZipModel;
import se.obmevo.core.OrderedStringModel;
import se.obmevo.util.TextUtil;

public class ActionZipPane extends AActionSetupPane
{
//=========================================================================== Variable ===
    private TitledPane mpnlSourceListWrapper;
    private ActionSourceListPane mpnlSourceList;
//=========================================================================== Constructor ===
    public ActionZipPane()
    {
        getPaneSource().setExpanded(true);
    }
//=========================================================================== Public ===
    @Override
    public AWorkflowActionModel createModel()
    {
        return new ClientActionZipModel();
    }
//=========================================================================== Protected ===
    @Override
    protected void dataModelChanged(AWorkflowActionModel mod)
    {
        // Order numbers follow the model's list order starting at 0; for example, sources a, b and
        // c get orders 0, 1 and 2.
        OrderedStringModel modT = null;
        int iOrder = 0;

        // Clearing first stops sources from a previously loaded model from piling up in the list.
        getPaneSourceList().getSources().clear();
        for(String strSource : ((ActionZipModel)mod).getSources())
        {
             modT = new OrderedStringModel();
             modT.setValue(strSource);
             modT.setOrder(iOrder++);
             getPaneSourceList().getSources().add(modT);
        }

        super.dataModelChanged(mod);
    }

    @Override
    protected void fillContent(Pane pnlContent)
    {
        pnlContent.getChildren().addAll(getNameAndDescription(), getPaneSourceListWrapper(), getPaneDestination());
    }

    @Override
    protected String getDefaultNameFromUI()
    {
        // The destination name follows the localized zipTo text directly, with no separator added
        // here.
        return new StringBuilder(String.valueOf(TextUtil.get("zipTo"))).append(getPaneDestination().getDefaultNameFromUI()).toString();
    }

    public ActionSourceListPane getPaneSourceList()
    {
        if(mpnlSourceList == null)
        {
            mpnlSourceList = new ActionSourceListPane();
            // Changes to the source list reach the invalidation listener through its
            // latest-change-time property rather than the items list.
            mpnlSourceList.latestChangeTimeProperty().addListener(getInvalidationListener());
        }
        return mpnlSourceList;
    }

    public TitledPane getPaneSourceListWrapper()
    {
        if (mpnlSourceListWrapper == null)
        {
            mpnlSourceListWrapper = new TitledPane();
            mpnlSourceListWrapper.setContent(getPaneSourceList());
            mpnlSourceListWrapper.setText(TextUtil.get("sources"));
            // This binding replaces the text set just above. The title becomes the sources text
            // plus " - #" and the count, for example " - #2" for two entries, and it refreshes
            // whenever the source list's latest-change-time changes.
            mpnlSourceListWrapper.textProperty().bind(Bindings.createStringBinding(() ->
            {
                return TextUtil.get("sources") + " - " + "#" + getPaneSourceList().getSources().size();
            }, getPaneSourceList().latestChangeTimeProperty()));
            mpnlSourceListWrapper.setGraphic(getPaneSourceList().getControllerNode());
            mpnlSourceListWrapper.setExpanded(true);
        }
        return mpnlSourceListWrapper;
    }
    @Override
    public List<String> getSupportedClassIDs()
    {
        return Arrays.asList("system.action.zip");
    }

    @Override
    protected void updateToDataModel(AWorkflowActionModel mod)
    {
        List<String> lst = new ArrayList<>();

        // Only the values are written. The order numbers are dropped, so the list's iteration
        // order becomes the stored order.
        for(OrderedStringModel modT : getPaneSourceList().getSources())
        {
            lst.add(modT.getValue());
        }
        ((ActionZipModel)mod).setList("sourceList", lst);
        super.updateToDataModel(mod);
    }

//=========================================================================== Private ===


}
