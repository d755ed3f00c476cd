/*
 * A menu that holds one WCMenuItem for each component model in the given list, in list order, and
 * keeps the workflow map view that those items add components to.
 */
package se.obmevo.corbit.client;

import java.util.List;
import java.util.UUID;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Menu;

import se.obmevo.corbit.client.workflow.control.WorkflowMapView;
import se.obmevo.corbit.common.IWComponentModel;

public class WCMenu extends Menu
{
    /**
     * The view is kept for the items, which read it through getView to add copies and to check
     * which components the map already holds.
     */
    public WCMenu(WorkflowMapView view, String strTitle, List<? extends IWComponentModel> lstItem)
    {
        super(strTitle);
        
        mview = view;
        WCMenuItem itemExisting = null;
        
        for (IWComponentModel mod : lstItem)
        {
            itemExisting = new WCMenuItem(this, mod);
            getItems().add(itemExisting);
        }
        
        itemExisting = null;
    }
    
    public WorkflowMapView getView()
    {
        return (mview);
    }
    
    public BooleanProperty showFilterProperty()
    {
        if (mpropShowSearch == null)
            mpropShowSearch = new SimpleBooleanProperty(this, "show search", false);
        
        return (mpropShowSearch);
    }
    
    private BooleanProperty mpropShowSearch;
    private String mstrUID = UUID.randomUUID().toString();
    private WorkflowMapView mview;
}
