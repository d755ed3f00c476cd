package se.obmevo.corbit.common;

/**
 * Errors a workflow component can report while handling; the ID names the error connector and
 * the client's texts ("error-" + ID, "workflowRuntimeError-" + ID).
 */
public enum WorkflowRuntimeError
{
	ALL("all"),
	FIRST_ERROR("firstError"),
	AFTER_X_SUSPENSIONS("afterXSuspensions"),
	CONNECTION_FAILED("connectionFailed"),
	FORMAT("format"),
	IMAGE_SIZE("imageSize"),
	SOURCE_NOT_ACCESSIBLE("sourceNotAccessible"),
	SOURCE_NOT_FOUND("sourceNotFound"),
	UNKNOWN_ERROR("unknown");
	
	/**
	 * Returns the error with the given ID, or null when none matches.
	 */
	public static WorkflowRuntimeError parse(String strID)
	{
		for (WorkflowRuntimeError err : values()) if (err.getID().equals(strID)) return err;
		return null;
	}
	
	
	private final String mstrID;
	
	private WorkflowRuntimeError(String strID)
	{
		mstrID = strID;
	}
	
	public String getID()
	{
		return mstrID;
	}
}
