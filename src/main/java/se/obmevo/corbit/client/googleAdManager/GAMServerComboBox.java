/*
 * Shows the available GAM server models in a combo box, sorted by name without regard to case. The
 * list is rebuilt from the GAM server manager's data models each time that collection changes, and
 * the current selection is kept across rebuilds. setSelectedVCID selects a model by its VCID, or
 * selects nothing when no model matches.
 */
package se.obmevo.corbit.client.googleAdManager;

import java.util.Comparator;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;
import javafx.collections.transformation.SortedList;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.common.googleAdManager.GAMServerModel;
import se.obmevo.fx.BComboBox;
import se.obmevo.util.TextUtil;

public class GAMServerComboBox extends BComboBox<GAMServerModel>
{

    /**
     * Held in a field because only a weak wrapper is registered with the manager. The combo box
     * keeps the listener alive, and the manager's list does not keep the combo box reachable.
     */
    private final ListChangeListener<Object> dataModelsListener;

    public GAMServerComboBox()
    {
        getStyleClass().add("gam-combo");
        setPromptText(TextUtil.get("prompt-selectGAMServer"));
        cellLeftProperty().set(TextUtil.get("GAMServer"));
        dataModelsListener = new ListChangeListener<Object>()
                {

                    @Override
                    public void onChanged(ListChangeListener.Change<? extends Object> change)
                    {
                        updateItems();
                    }
                };
        CorbitClientUtil.getGAMServerManager().getDataModels()
                .addListener(new WeakListChangeListener<Object>(dataModelsListener));

        updateItems();
    }

    public void setSelectedVCID(String strVCID)
    {
        // Cleared first, so a VCID that matches no item, including null, leaves nothing selected.
        setValue(null);
        for (GAMServerModel data : getItems())
        {
            if (data.getVCID().equals(strVCID))
            {
                setValue(data);
                break;
            }
        }
    }

    private void updateItems()
    {
        // The value is saved before setItems replaces the list and restored afterwards, so a
        // rebuild does not drop the user's choice.
        GAMServerModel mod = getValue();
        // observableArrayList copies the manager's models into a new list, so the sorted view does
        // not follow later changes by itself; the listener calls this method again instead.
        setItems(new SortedList(FXCollections.observableArrayList(CorbitClientUtil.getGAMServerManager()
                .getDataModels()), new Comparator<GAMServerModel>()
                {

                    @Override
                    public int compare(GAMServerModel o1, GAMServerModel o2)
                    {
                        return o1.getName().compareToIgnoreCase(o2.getName());
                    }
                }));
        setValue(mod);
    }
}
