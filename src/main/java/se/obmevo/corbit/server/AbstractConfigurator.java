package se.obmevo.corbit.server;

import java.io.Serializable;
import java.util.Map;

import se.obmevo.SetupMap;

public abstract class AbstractConfigurator implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Returns the property data associated with the given key.
   * 
   * @see #putClientProperty
   * @param strKey the key of the property to retrieve
   * @return data associated with this key if any
   */
  public final Object getClientProperty(String strKey) {
    return mhsProperty.get(strKey);
  }


  
  /**
   * Sets a property and its data associated with the given key.
   * A null value removes the property.
   * 
   * @see #getClientProperty
   * @param strKey a valid property key, cannot be null
   * @param oValue the data which is to be associated with this key
   */
  public final void putClientProperty(String strKey, Object oValue) {
    // Null values are never stored. Putting null removes the key, so a removed key and an absent
    // key both read back as null.
    if(oValue == null) {
      mhsProperty.remove(strKey);
      
    } else {
      // A non-null value replaces any earlier value under the same key.
      mhsProperty.put(strKey, oValue);
    }
  }
  
  
  private Map<String, Object> mhsProperty = new SetupMap();
}
