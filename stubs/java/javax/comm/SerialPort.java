/*
 * Stand-in for the Java Communications API (javax.comm), which no package registry serves:
 * the members that this driver and its host call.
 */
package javax.comm;

import java.util.TooManyListenersException;

/**
 * A port that raises SerialPortEvents.
 */
public abstract class SerialPort extends CommPort
{
	public abstract void addEventListener( SerialPortEventListener lsnr ) throws TooManyListenersException;

	public abstract void notifyOnDataAvailable( boolean enable );

	public abstract void notifyOnCarrierDetect( boolean enable );
}

/* vim: set ts=4 noexpandtab: */
