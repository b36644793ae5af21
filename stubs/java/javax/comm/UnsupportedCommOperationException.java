/*
 * Stand-in for the Java Communications API (javax.comm), which no package registry serves:
 * the members that this driver and its host call.
 */
package javax.comm;

/**
 * Thrown when a port does not support a setting.
 */
public class UnsupportedCommOperationException extends Exception
{
	public UnsupportedCommOperationException( String message )
	{
		super( message );
	}
}

/* vim: set ts=4 noexpandtab: */
