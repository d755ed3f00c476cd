package se.obmevo.corbit.common;

/**
 * How a handler's source object compares with another object. The "not weak" forms say that
 * the objects also match by their strict identity (path and size), not only by name.
 */
public enum HandlerComparison
{
	NOT_EQUAL,
	EQUAL,
	EQUAL_NOT_WEAK,
	MOD_TIME_DIFF,
	MOD_TIME_DIFF_NOT_WEAK
}
