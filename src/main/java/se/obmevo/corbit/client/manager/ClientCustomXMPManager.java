/*
 * Keeps an observable list of XMP property models that merges defaults registered through
 * addDefaultXMP with models added or removed through the base manager's callbacks. allXMP wraps
 * the list in a sorted view ordered by namespace URI, then by human-readable property name.
 * getModelWithNamespaceProperty scans that view for an exact namespace and property-name match.
 */
package se.obmevo.corbit.client.manager;

import java.util.Comparator;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;

import se.obmevo.corbit.client.AClientModelManager;
import se.obmevo.corbit.common.xmp.XMPModel;

public class ClientCustomXMPManager extends AClientModelManager<XMPModel>
{
    /**
     * Both fields are static, so every instance shares one list and one sorted view. Whichever
     * instance first calls allXMP or addDefaultXMP creates them.
     */
    private static ObservableList<XMPModel>     mlstAll;
    private static SortedList<XMPModel>         mlstAllSorted;
    public ClientCustomXMPManager()
    {
    }

    public void addDefaultXMP(XMPModel xmp)
    {
        allXMPImpl().add(xmp);
    }

    public SortedList<XMPModel> allXMP()
    {
        if (mlstAllSorted == null)
        {
            mlstAllSorted = new SortedList<>(allXMPImpl(), new Comparator<XMPModel>()
            {
                @Override
                public int compare(XMPModel o1, XMPModel o2)
                {
                    // The namespace URI decides the order unless it ties. For example, two
                    // properties in the same namespace are then ordered by their human-readable
                    // names.
                    int iNS = o1.getNamespaceURI().compareTo(o2.getNamespaceURI());
                    return iNS==0 ? o1.getPropertyHumanName().compareTo(o2.getPropertyHumanName())
                                  : iNS;
                }
            });
        }
        return mlstAllSorted;
    }

    private ObservableList<XMPModel> allXMPImpl()
    {
        if (mlstAll == null)
        {
            mlstAll = FXCollections.observableArrayList();
            mlstAll.addListener(new ListChangeListener<XMPModel>()
            {
                @Override
                public void onChanged(Change<? extends XMPModel> c)
                {
                    while (c.next())
                    {
                    }
                }
            });
        }
        return mlstAll;
    }

    public XMPModel getModelWithNamespaceProperty(String strNS,
                                                  String strProperty)
    {
        synchronized (allXMP())
        {
            for (XMPModel mod : allXMP())
            {
                // Matching uses the raw property name, not the human-readable name used for
                // sorting. The first match in sorted order wins, and null means no match.
                if (mod.getNamespaceURI().equals(strNS) && mod.getPropertyName().equals(strProperty))
                {
                    return mod;
                }
            }
        }

        return null;
    }
    @Override
    protected void itemAdded(XMPModel mod)
    {
        super.itemAdded(mod);
        // addAll with a single argument appends just that one model to the shared list.
        allXMPImpl().addAll(mod);
    }
    @Override
    protected void itemRemoved(XMPModel mod)
    {
        allXMPImpl().removeAll(mod);
        super.itemRemoved(mod);
    }
}
