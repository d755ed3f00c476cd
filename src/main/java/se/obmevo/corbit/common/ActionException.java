package se.obmevo.corbit.common;

/**
 * A failure of an action's own worker.
 */
public class ActionException extends Exception
{
	private static final long serialVersionUID = 1L;
}
