package se.obmevo.corbit.common.exception;

import se.obmevo.corbit.common.WorkflowRuntimeError;

/**
 * Thrown by a workflow component when handling fails; carries the runtime error that picks the
 * error connector.
 */
public class WorkflowRuntimeException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	private final WorkflowRuntimeError merror;
	
	
	public WorkflowRuntimeException(WorkflowRuntimeError error, String strMessage)
	{
		this(error, strMessage, null);
	}
	
	
	public WorkflowRuntimeException(WorkflowRuntimeError error, Throwable cause)
	{
		this(error, cause == null ? "" : cause.getMessage(), cause);
	}
	
	
	public WorkflowRuntimeException(WorkflowRuntimeError error, String strMessage, Throwable cause)
	{
		super(strMessage, cause);
		merror = error == null ? WorkflowRuntimeError.UNKNOWN_ERROR : error;
	}
	
	
	public WorkflowRuntimeError getRuntimeError()
	{
		return merror;
	}
}
