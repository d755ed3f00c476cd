package se.obmevo.corbit.common;

/**
 * Roles of users; READ may only look.
 */
public enum CorbitUserRole
{
	ADMIN("admin"),
	READ("read");
	
	/**
	 * Returns the role of the stored value, or null when none matches.
	 */
	public static CorbitUserRole parse(String strValue)
	{
		for (CorbitUserRole role : values()) if (role.getValue().equals(strValue)) return role;
		return null;
	}
	
	
	private final String mstrValue;
	
	private CorbitUserRole(String strValue)
	{
		mstrValue = strValue;
	}
	
	public String getValue()
	{
		return mstrValue;
	}
}
