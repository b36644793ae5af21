/*
 * Stand-in for the Java Communications API (javax.comm), which no package registry serves:
 * the members that this driver and its host call.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A communications port, named by its driver.
 */
public abstract class CommPort
{
	protected String name;

	public abstract InputStream getInputStream() throws IOException;

	public abstract OutputStream getOutputStream() throws IOException;

	public abstract void enableReceiveTimeout( int rcvTimeout ) throws UnsupportedCommOperationException;

	/**
	 * Releases the port; this stand-in keeps no ownership to give back.
	 */
	public void close()
	{
	}
}

/* vim: set ts=4 noexpandtab: */
