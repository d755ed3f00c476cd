/*
 * Profile combo box on ACargoDataComboBox that creates new Profile objects for new data and
 * supplies a placeholder profile for an unknown selection.
 */
package se.obmevo.corbit.client.cargo;

import se.obmevo.cargo.system.Profile;
import se.obmevo.util.TextUtil;

public class CargoProfileComboBox extends ACargoDataComboBox<Profile>
{
    private Profile mdataUnknown;

    public CargoProfileComboBox()
    {
        titleProperty().set(TextUtil.get("profile"));
    }
    
    @Override
    protected Profile createData()
    {
        return new Profile();
    }
    
    /**
     * Created once and reused. Its system ID of -1 marks no selection, and its bracketed,
     * localized prompt text is used as the display name.
     */
    @Override
    protected Profile getUnknownData()
    {
        if (mdataUnknown == null)
        {
            mdataUnknown = new Profile();
            mdataUnknown.setSystemID(-1);
            mdataUnknown.setDataName("[" + TextUtil.get("selectProfile") + "]");
        }
        
        return mdataUnknown;
    }
}
