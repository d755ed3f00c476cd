package se.obmevo.corbit.server;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * These exceptions needs a property map and a title. 
 */
public class CorbitServerException extends Exception implements Serializable {
  static final long serialVersionUID = 1L;
  
  private Map<String, String> mmapProperties;
  private String              mstrTitle;

  
  /**
   * Constructs a new exception with the given title and message.
   * 
   * @param strTitle a valid title (hint/prefix), cannot be null
   * @param strMessage a valid message, cannot be null
   */
  public CorbitServerException(String strTitle, String strMessage) {
    // The message goes to Exception, and the title is kept separately. getTitle returns an empty
    // string when the title is null.
    super(strMessage);
    
    setTitle(strTitle);
  }
  
  
  public String getProperty(String strKey) {
    return getProperties().get(strKey);
  }
  
  
  public Map<String, String> getProperties() {
    // The map is created on first access, so an exception that never gets properties holds no map.
    if(mmapProperties == null)
      mmapProperties = new HashMap<String, String>();
    
    return mmapProperties;
    
  }
  
  
  public String getTitle() {
    return mstrTitle == null ? "" : mstrTitle;
  }
  
  
  public void setProperty(String strKey, String strValue) {
    // A null value removes the key rather than storing null.
    if(strValue == null) {
      getProperties().remove(strKey);
      
    } else {
      getProperties().put(strKey, strValue);
    }
  }
  
  
  public void setTitle(String strTitle) {
    mstrTitle = strTitle;
  }
}
