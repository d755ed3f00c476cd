/*
 * A transferable dynamic list of CargoMetadataRow for either job or file metadata, with each row
 * built by the supplied factory. It keeps each row's metadata combo box on the shared
 * MetadataModel list: replacing the list updates every current row, added rows receive the current
 * list, and removed rows are set to null. Transfer names resolve a row's metadata ID to its data
 * name, and transfer prefixes depend on the job flag.
 */
package se.obmevo.corbit.client.cargo;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.util.Callback;

import se.obmevo.cargo.system.MetadataModel;
import se.obmevo.corbit.client.ACorbitTransferableSetupPane;
import se.obmevo.corbit.client.ATransferableDynamicRowList;
import se.obmevo.corbit.client.TransferableInputNode;
import se.obmevo.fx.DynamicRowList;
import se.obmevo.util.TextUtil;

public class CargoMetadataRowList extends ATransferableDynamicRowList<CargoMetadataRow>
{
    private Callback<DynamicRowList<CargoMetadataRow>, CargoMetadataRow> mcontentFactory;
    private ObjectProperty<ObservableList<MetadataModel>> mpropDataList;
    private boolean mfJob;

    public CargoMetadataRowList(ACorbitTransferableSetupPane<?> pnlSetup, Callback<DynamicRowList<CargoMetadataRow>, CargoMetadataRow> contentFactory, boolean fJob)
    {
        super(pnlSetup);
        mcontentFactory = contentFactory;
        mfJob = fJob;
    }

    @Override
    protected CargoMetadataRow createRow(DynamicRowList<CargoMetadataRow> view)
    {
        return mcontentFactory.call(view);
    }

    public ObjectProperty<ObservableList<MetadataModel>> dataListProperty()
    {
        if ( mpropDataList == null)
        {
            mpropDataList = new SimpleObjectProperty<>(this, "data list");
            // Pushes the new list, which may be null, to each current row while holding the items
            // list's monitor.
            mpropDataList.addListener((observable, oldValue, newValue) ->
            {
                synchronized (getItems())
                {
                    for ( CargoMetadataRow row : getItems())
                    {
                        row.getComboMetadata().setDataList(newValue);
                    }
                }
            });
        }
        
        return mpropDataList;
    }
    
    public boolean isJob()
    {
        return mfJob;
    }
    
    @Override
    protected String getTransferName(TransferableInputNode input)
    {
        // The cast holds because getTransferSourceNode returns the row itself. The name falls back
        // to the numeric ID. Example: ID 12 with no matching system ID gives the localized
        // "metadata" text followed by " 12".
        int iID = ((CargoMetadataRow) input.getInputNode().getNode()).getMetadata().getMetadataID();
        String strName = ""+iID;
        
        if ( dataListProperty().get() != null)
        {
            for ( MetadataModel meta : dataListProperty().get())
            {
                if ( meta.getSystemID() == iID)
                {
                    strName = meta.getDataName();
                    break;
                }
            }
        }
        
        return TextUtil.get("metadata") + " " + strName;
    }

    @Override
    protected String getTransferRowPrefix()
    {
        // Yields "cargo-metadata-job." or "cargo-metadata-file.".
        return "cargo-metadata-" + (isJob() ? "job" : "file") + ".";
    }

    @Override
    protected Node getTransferSourceNode(CargoMetadataRow row)
    {
        return row;
    }

    @Override
    protected void itemsAdded(List<? extends CargoMetadataRow> lstData)
    {
        // New rows receive the current data list before the superclass handles them.
        for ( CargoMetadataRow row : lstData)
            row.getComboMetadata().setDataList(dataListProperty().get());
        super.itemsAdded(lstData);
    }

    @Override
    protected void itemsRemoved(List<? extends CargoMetadataRow> lstData)
    {
        // Removed rows drop their reference to the shared data list.
        for ( CargoMetadataRow row : lstData)
            row.getComboMetadata().setDataList(null);
        super.itemsRemoved(lstData); 
    }
    
    public void setMetadata(ObservableList<MetadataModel> lst)
    {
        dataListProperty().set(lst);
    }
}
