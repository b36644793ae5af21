/*
 * Stand-in for the Java Communications API (javax.comm), which no package registry serves:
 * the members that this driver and its host call.
 */
package javax.comm;

import java.util.EventObject;

/**
 * An event of a SerialPort: its type, with the state before and after it.
 */
public class SerialPortEvent extends EventObject
{
	public static final int DATA_AVAILABLE = 1;
	public static final int CD = 6;

	private int eventType;
	private boolean oldValue;
	private boolean newValue;

	public SerialPortEvent( SerialPort srcport, int eventtype, boolean oldvalue, boolean newvalue )
	{
		super( srcport );
		eventType = eventtype;
		oldValue = oldvalue;
		newValue = newvalue;
	}

	public int getEventType()
	{
		return eventType;
	}

	public boolean getNewValue()
	{
		return newValue;
	}

	public boolean getOldValue()
	{
		return oldValue;
	}
}

/* vim: set ts=4 noexpandtab: */
