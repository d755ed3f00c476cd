package se.obmevo.corbit.common;

/**
 * The UID of an error connector: "[component VIID]#[error ID]", with an empty VIID for the
 * workflow's global error handling.
 */
public class ErrorOutputParser
{
	public static String createUID(String strComponentVIID, String strErrorID)
	{
		return (strComponentVIID == null ? "" : strComponentVIID) + "#" + strErrorID;
	}
	
	
	/**
	 * The component VIID of the UID ("" for global), null when the UID is no error connector.
	 */
	public static String getComponentVIID(String strUID)
	{
		int i = strUID == null ? -1 : strUID.lastIndexOf('#');
		return i < 0 ? null : strUID.substring(0, i);
	}
	
	
	/**
	 * The error ID of the UID, null when the UID is no error connector.
	 */
	public static String getErrorID(String strUID)
	{
		int i = strUID == null ? -1 : strUID.lastIndexOf('#');
		return i < 0 ? null : strUID.substring(i + 1);
	}
}
