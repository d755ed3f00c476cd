/*
 * Names the kinds of transferable items, each with a fixed string key; parse maps a key back to
 * its constant.
 */
package se.obmevo.corbit.client;

public enum TransferType
{
    ACTION("action"),
    CARGO_SERVER("cargo"),
    FILTER("filter"),
    GAM_SERVER("GAM"),
    IPTC("iptc"),
    PORTFOLIO("portfolio"),
    SMTP("smtp"),
    SOURCE("source"),
    SYSTEM_BUCKET("systemBucket"),
    USER("user"),
    WORKFLOW("workflow"),
    XMP("xmp");
    
    /**
     * Matches keys exactly and case-sensitively and returns null when none match: parse("GAM")
     * gives GAM_SERVER, while parse("gam") gives null.
     */
    public static TransferType parse(String strValue)
    {
        for (TransferType data : TransferType.values())
            if (data.getValue().equals(strValue))
                return (data);
        
        return (null);
    }
    
    TransferType(String strValue)
    {
        mstrValue = strValue;
    }
    
    public String getValue()
    {
        return (mstrValue);
    }
    
    private String mstrValue;
}
