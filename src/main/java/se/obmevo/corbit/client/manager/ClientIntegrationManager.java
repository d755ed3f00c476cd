/*
 * Tracks which external tools are in use by keeping a map from external tool ID to a list of
 * strings. From the map's keys it derives an observable list of tool IDs, and a map listener keeps
 * that list in step. Lookups for a tool's components read the map directly.
 */
package se.obmevo.corbit.client.manager;

import java.util.HashMap;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

import se.obmevo.external.AExternalToolManager;

public class ClientIntegrationManager extends AExternalToolManager
{
    private ObservableList<String>            mlstUsedToolID;
    private ObservableMap<String, List<String>> mmapExternalToolIDComponentVCID;

    @Override
    public ObservableList<String> getAllExternalToolsUsed()
    {
        if (mlstUsedToolID == null)
        {
            mlstUsedToolID = FXCollections.observableArrayList();
            // Seeds the list with the keys already in the map before attaching the listener, so
            // later map changes are applied on top of that snapshot.
            for (String strID : getMapExternalToolComponent().keySet())
            {
                mlstUsedToolID.add(strID);
            }
            getMapExternalToolComponent().addListener(new MapChangeListener<String, List<String>>()
            {
                @Override
                public void onChanged(Change<? extends String, ? extends List<String>> c)
                {
                    if (c.wasAdded())
                    {
                        mlstUsedToolID.add(c.getKey());
                    } else if (c.wasRemoved())
                    {
                        mlstUsedToolID.remove(c.getKey());
                    }
                }
            });

        }
        return mlstUsedToolID;
    }

    public List<String> getAllPluginsUsingExternalTool(String strExternalToolID)
    {
        // Returns null when the map has no entry for strExternalToolID.
        return getMapExternalToolComponent().get(strExternalToolID);
    }

    private ObservableMap<String, List<String>> getMapExternalToolComponent()
    {
        if (mmapExternalToolIDComponentVCID == null)
        {
            // The map is backed by a HashMap, so the order in which keys seed the tool list is
            // unspecified.
            mmapExternalToolIDComponentVCID = FXCollections.observableMap(new HashMap<>());
        }
        return mmapExternalToolIDComponentVCID;
    }

    public void reset()
    {
    }
}
