/*
 * Metadata combo box on ACargoDataComboBox that creates varchar metadata models for new data and
 * supplies a placeholder for an unknown selection.
 */
package se.obmevo.corbit.client.cargo;

import se.obmevo.cargo.system.MetadataModel;
import se.obmevo.cargo.system.MetadataModelVarchar;
import se.obmevo.util.TextUtil;

public class CargoMetadataComboBox extends ACargoDataComboBox<MetadataModel>
{
    public CargoMetadataComboBox()
    {
        titleProperty().set(TextUtil.get("metadata"));
    }
    
    @Override
    protected MetadataModel createData()
    {
        return new MetadataModelVarchar();
    }
    
    /**
     * Built on first call and then reused by this combo box. System ID -1 marks the unselected
     * entry, the same -1 that CargoMetadataRow stores when the combo value is null.
     */
    @Override
    protected MetadataModel getUnknownData()
    {
        if (mmetaNoneSelected == null)
        {
            mmetaNoneSelected = new MetadataModelVarchar();
            mmetaNoneSelected.setSystemID(-1);
            mmetaNoneSelected.setDataName("[" + TextUtil.get("prompt-selectMetadata") + "]");
        }
        
        return mmetaNoneSelected;
    }

    private MetadataModel mmetaNoneSelected = null;
}
