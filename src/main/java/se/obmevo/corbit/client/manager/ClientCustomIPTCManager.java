/*
 * Keeps an observable list of IPTC field models that merges the built-in default fields with the
 * models this manager holds, and exposes that list through a sorted view ordered by field number.
 * Both lists are built lazily on first access. The base manager's add and remove callbacks keep
 * the merged list in step with the held models. Lookups by field number scan the sorted view.
 */
package se.obmevo.corbit.client.manager;

import java.util.Comparator;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;

import se.obmevo.corbit.client.AClientModelManager;
import se.obmevo.corbit.common.FTIPTCManager;
import se.obmevo.corbit.common.IPTCModel;

public class ClientCustomIPTCManager extends AClientModelManager<IPTCModel>
{
    private ObservableList<IPTCModel>     mlstAll;
    private SortedList<IPTCModel>         mlstAllSorted;

    public ClientCustomIPTCManager()
    {
        super();
    }

    public SortedList<IPTCModel> allIPTC()
    {
        if (mlstAllSorted == null)
        {
            mlstAllSorted = new SortedList<>(allIPTCImpl(), new Comparator<IPTCModel>()
            {
                @Override
                public int compare(IPTCModel o1, IPTCModel o2)
                {
                    // Orders by ascending field number; for example, a model for field 5 sorts
                    // before one for field 120.
                    return o1.getField() - o2.getField();
                }
            });
        }
        return mlstAllSorted;
    }

    private ObservableList<IPTCModel> allIPTCImpl()
    {
        if (mlstAll == null)
        {
            mlstAll = FXCollections.observableArrayList();
            // Defaults go in before the held models, so the list can hold both a default and a
            // custom model for the same field number.
            mlstAll.addAll(FTIPTCManager.defaultIPTCFields());
            mlstAll.addAll(getDataModels());
        }
        return mlstAll;
    }

    /**
     * Returns the first model in sorted order whose field equals iField, or null if none matches;
     * the scan holds the sorted list's monitor.
     */
    public IPTCModel getModelWithField(int iField)
    {
        synchronized (allIPTC())
        {
            for (IPTCModel mod : allIPTC())
            {
                if (mod.getField() == iField)
                {
                    return mod;
                }
            }
        }
        return null;
    }

    @Override
    protected void itemAdded(IPTCModel mod)
    {
        super.itemAdded(mod);
        allIPTCImpl().addAll(mod);
    }

    @Override
    protected void itemRemoved(IPTCModel mod)
    {
        allIPTCImpl().removeAll(mod);
        super.itemRemoved(mod);
    }
}
