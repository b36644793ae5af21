/*
 * Stand-in for the Java Communications API (javax.comm), which no package registry serves:
 * the members that this driver and its host call.
 */
package javax.comm;

/**
 * A driver that the host initializes and asks for its ports.
 */
public interface CommDriver
{
	void initialize();

	CommPort getCommPort( String portName, int portType );
}

/* vim: set ts=4 noexpandtab: */
