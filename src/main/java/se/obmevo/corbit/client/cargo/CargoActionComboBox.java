/*
 * A combo box of action cargo models that stays in step with the workflow component manager and
 * with a string VCID selection. The constructor loads the ActionCargoModel instances the manager
 * already holds, then registers a listener that adds, re-checks or removes items as components are
 * added, changed or removed. Selection flows both ways. Picking an item writes its VCID to the
 * selected-VCID property. Setting that property selects the matching item, or, if none matches, a
 * bracketed placeholder item that addItem later swaps for the real action. setFilter prunes the
 * current items and gates later additions made by the listener.
 */
package se.obmevo.corbit.client.cargo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import se.obmevo.corbit.client.CorbitClientUtil;
import se.obmevo.corbit.client.manager.WeakWComponentManagerListener;
import se.obmevo.corbit.client.workflowcomponent.action.ClientActionCargoModel;
import se.obmevo.corbit.common.IWComponentModel;
import se.obmevo.corbit.common.WComponentManagerListener;
import se.obmevo.corbit.common.wcomponent.action.ActionCargoModel;
import se.obmevo.fx.BComboBox;
import se.obmevo.fx.BListCell;
import se.obmevo.util.TextUtil;

public class CargoActionComboBox extends BComboBox<ActionCargoModel>
{
    /**
     * Selected VCID, created lazily with "" as its initial value; an empty or blank value means no
     * selection.
     */
    private StringProperty mpropSelectedVCID;
    /**
     * Optional predicate; while null, filter accepts every action.
     */
    private Predicate<ActionCargoModel> mfilter; 
    /**
     * Created lazily holding an empty observable list.
     */
    private ObjectProperty<ObservableList<ActionCargoModel>> mpropDataList;
    private WComponentManagerListener mlistenerWCManager;

    public CargoActionComboBox()
    {
        cellLeftProperty().set(TextUtil.get("action"));
        setPromptText(TextUtil.get("prompt-selectAction"));
        
        // Maps a null value to "" and writes the VCID only when it differs, so the property
        // listener's lookup is not rerun for the same selection. Calling selectedVCIDProperty here
        // also creates that property and its listener.
        valueProperty().addListener((observable, oldValue, newValue) -> 
        {
            String strVCID = newValue == null ? "" : newValue.getVCID();
            if ( !selectedVCIDProperty().get().equals(strVCID))
                selectedVCIDProperty().set(strVCID);
        });
        
        // mfilter is still null at this point, so every ActionCargoModel the manager returns is
        // added.
        for ( IWComponentModel mod : CorbitClientUtil.getWComponentManager().getDataModels())
        {
            if ( mod instanceof ActionCargoModel)
            {
                addItem((ActionCargoModel) mod);
            }
        }
        
        // The manager holds the listener only weakly and the field holds it as long as the combo
        // box, so a combo box no longer in use is not kept and updated by the manager.
        mlistenerWCManager = new WComponentManagerListener()
        {
            
            @Override
            public void workflowComponentClassAdded(String strClassID)
            {
                // Do nothing 
            }
            
            @Override
            public void workflowComponentClassRemoved(String strClassID)
            {
                // Do nothing 
            }
            
            @Override
            public void workflowComponentAdded(IWComponentModel mod)
            {
                // A new action is listed only if it passes the current filter.
                if (mod instanceof ActionCargoModel && filter((ActionCargoModel) mod))
                {
                    addItem((ActionCargoModel) mod);
                }
            }
            
            @SuppressWarnings("unchecked")
            @Override
            public void workflowComponentChanged(IWComponentModel mod)
            {
                if (mod instanceof ActionCargoModel)
                {
                    // A changed action that now passes is added when absent and left in place when
                    // already listed. One that no longer passes is removed. indexOf and remove
                    // rely on the model's equals.
                    if (filter((ActionCargoModel) mod))
                    {
                        if (getItems().indexOf(mod) < 0)
                        {
                            addItem((ActionCargoModel) mod);
                        }
                    }
                    else
                    {
                        getItems().remove(mod);
                    }
                }
            }
            
            @Override
            public void workflowComponentRemoved(IWComponentModel mod)
            {
                // Applies to any model type; removing an object that is not listed leaves the
                // items unchanged.
                getItems().remove(mod);
            }
        };
        CorbitClientUtil.getWComponentManager().addWComponentManagerListener(new WeakWComponentManagerListener(mlistenerWCManager));
    }

    /**
     * Before adding, drops the first placeholder entry whose VCID equals both the current selection
     * and the added action, which is then selected in its place.
     * The break stops iteration right after the removal, so the loop never continues over the
     * modified list.
     */
    private void addItem(ActionCargoModel mod)
    {
        // Example: with selection "A7" and placeholder "[A7]" listed, adding the real "A7" action
        // removes the placeholder, appends the action and selects it. A placeholder whose VCID
        // differs from the selection stays in the list.
        String strSelected = getSelectedVCID();
        boolean fReplaced = false;
        for ( ActionCargoModel item : getItems())
        {
            if ("true".equals(item.getModelProperty("tempMetadata", "false")))
            {
                if ( item.getVCID().equals(mod.getVCID()) && item.getVCID().equals(strSelected))
                {
                    getItems().remove(item);
                    fReplaced = true;
                    break;
                }
            }
        }
        
        // The new action always goes to the end of the list, whether or not a placeholder was
        // replaced.
        getItems().add(mod);
        if ( fReplaced)
            setValue(mod);
    }

    
    public ObjectProperty<ObservableList<ActionCargoModel>> dataListProperty()
    {
        if ( mpropDataList == null)
            mpropDataList = new SimpleObjectProperty<>(this, "data list", FXCollections.observableArrayList());
        return mpropDataList;
    }
    
    /**
     * True when no filter is set or when the predicate accepts the action.
     */
    private boolean filter(ActionCargoModel mod)
    {
        if (mfilter != null && !mfilter.test(mod))
            return false;
        return true;
    }

    public String getSelectedVCID()
    {
        return selectedVCIDProperty().get();
    }
    
    public StringProperty selectedVCIDProperty()
    {
        if ( mpropSelectedVCID == null)
        {
            mpropSelectedVCID = new SimpleStringProperty(this, "selected vcid", "");
            // Selects the first item whose VCID equals the new value. Without a match, a blank
            // value clears the selection, and any other value creates a placeholder named
            // "[value]" and selects it. Example: setting "X1" with no "X1" item adds and selects
            // "[X1]"; the value listener then finds "X1" already set and does nothing.
            mpropSelectedVCID.addListener((observable, oldValue, newValue) -> 
            {
                boolean fSet = false;
                for ( ActionCargoModel data : getItems())
                {
                    if ( data.getVCID().equals(newValue))
                    {
                        setValue(data);
                        fSet = true;
                        break;
                    }
                }
                if ( !fSet)
                {
                    if ( newValue.isBlank())
                    {
                        // The value listener then sees a null value and writes "", which equals
                        // the current blank or empty value.
                        getSelectionModel().clearSelection();
                    }
                    else
                    {
                        ActionCargoModel action = new ClientActionCargoModel();
                        action.setVCID(newValue);
                        action.setName("[" + newValue + "]");
                        
                        // Marks the placeholder so it is replaced once the real action
                        // is added to the list.
                        action.setModelProperty("tempMetadata", "true", false);
    
                        getItems().add(action);
                        setValue(action);
                    }
                }
            });
        }
        
        return mpropSelectedVCID;
    }

    /**
     * Stores the predicate and removes the current items it rejects. The rejected items are
     * collected first so the list is not modified while it is iterated. A null filter removes
     * nothing. Removed items come back only through later manager add or change events.
     */
    public void setFilter(Predicate<ActionCargoModel> filter)
    {
        mfilter = filter;
        
        List<ActionCargoModel> lstRemove = new ArrayList<>();
        for ( ActionCargoModel mod : getItems())
        {
            if (!filter(mod))
                lstRemove.add(mod);
        }
        getItems().removeAll(lstRemove);
    }
    
    public void setSelectedVCID(String strVCID)
    {
        selectedVCIDProperty().set(strVCID);
    }
    
    /**
     * Shows the model's name, which for a placeholder is the bracketed VCID.
     */
    @Override
    protected void updateItemImpl(BListCell<ActionCargoModel> cell, ActionCargoModel item, boolean empty)
    {
        super.updateItemImpl(cell, item, empty);
        if ( !empty)
            cell.setText(item.getName());
    }
}
