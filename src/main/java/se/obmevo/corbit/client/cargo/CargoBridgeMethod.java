/*
 * Enumerates bridge methods by string ID; parse maps an ID back to its constant.
 */
package se.obmevo.corbit.client.cargo;

public enum CargoBridgeMethod
{
    PING("ping");
    
    private String mstrID;
    
    private CargoBridgeMethod(String strID)
    {
        mstrID = strID;
    }
    
    public String getID()
    {
        return mstrID;
    }
    
    /**
     * Linear scan over values; an unknown or null ID yields null.
     */
    public static CargoBridgeMethod parse(String strID)
    {
        for ( CargoBridgeMethod item : values())
        {
            if ( item.getID().equals(strID))
                return item;
        }
        
        return null;
    }
}
