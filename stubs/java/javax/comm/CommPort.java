/*
 * Stand-in for the Java Communications API (javax.comm), which no package registry serves:
 * the members that this driver and its host call.
 */
package javax.comm;

/**
 * A communications port, named by its driver.
 */
public abstract class CommPort
{
	protected String name;

	/**
	 * Releases the port; this stand-in keeps no ownership to give back.
	 */
	public void close()
	{
	}
}

/* vim: set ts=4 noexpandtab: */
