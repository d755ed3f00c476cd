package se.obmevo.corbit.server.util;

/**
 * is a enum which holds all current avaliable databases.
 * 
 */
public enum DBType {
  /**
   * INTERNAL holds the empty value, so parse("") matches it directly.
   */
  INTERNAL(""), MySQL("mysql");
  
  
  /**
   * Will take a given string and translate that to the right value of the
   * enum-constant.
   * 
   * @param strValue
   *          The given string that shall be translated to a enum-constant
   * 
   * @return the enum-object that matched or the default-value if no match
   */
  public static DBType parse(String strValue) {
    // Matching ignores case, so "MYSQL" gives MySQL. A null or unknown string falls through to
    // INTERNAL.
    for (DBType data : values())
      if (data.getValue().equalsIgnoreCase(strValue))
        return data;
    
    return INTERNAL;
  }
  
  
  private String mstrValue;
  
  
  DBType(String strValue) {
    mstrValue = strValue;
  }
  
  
  public String getValue() {
    return mstrValue;
  }
}
