/*
 * Stand-in for the Java Communications API (javax.comm), which no package registry serves:
 * the members that this driver and its host call.
 */
package javax.comm;

import java.util.Hashtable;
import java.util.Map;

/**
 * Names a port that a driver registered, with the port's type and driver.
 */
public class CommPortIdentifier
{
	static Map ports = new Hashtable();

	String name;
	int portType;
	CommDriver driver;

	CommPortIdentifier( String name, int portType, CommDriver driver )
	{
		this.name = name;
		this.portType = portType;
		this.driver = driver;
	}

	/**
	 * Registers a port; a later call with the same name replaces the earlier one.
	 */
	public static void addPortName( String portName, int portType, CommDriver driver )
	{
		ports.put( portName, new CommPortIdentifier( portName, portType, driver ) );
	}

	public static CommPortIdentifier getPortIdentifier( String portName ) throws NoSuchPortException
	{
		final CommPortIdentifier id = (CommPortIdentifier) ports.get( portName );
		if( id==null )
			throw new NoSuchPortException();
		return id;
	}

	/**
	 * Opens the port through the driver that registered it; null when the driver cannot open it.
	 */
	public CommPort open( String appname, int timeout )
	{
		return driver.getCommPort( name, portType );
	}
}

/* vim: set ts=4 noexpandtab: */
