package com.alnolix.comm;

import javax.comm.SerialPort;

/**
 * Base of the USB HID port: keeps whether the port is down, that is not open yet or closed.
 */
public abstract class UsbhidPort extends SerialPort
{
	/**
	 * True until open() has made both streams, and again once the port is closed.
	 */
	boolean down;

	UsbhidPort()
	{
		down = true;
	}

	/**
	 * Throws LostConnectException while the port is down.
	 */
	void closed() throws LostConnectException
	{
		if( down )
			throw new LostConnectException( "Port "+name+" is closed" );
	}

	public void close()
	{
		down = true;
		super.close();
	}
}

/* vim: set ts=4 noexpandtab: */
