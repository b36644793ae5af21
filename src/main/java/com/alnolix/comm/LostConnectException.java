package com.alnolix.comm;

import java.io.IOException;

/**
 * Signals that the link to the device was lost; being an IOException, callers' existing I/O
 * handling catches it.
 */
public class LostConnectException extends IOException
{
	/**
	* Constructor for LostConnectException with no detailed message.
	*/
	public LostConnectException()
	{
		super();
	}
	
	/**
	* Constructor for LostConnectException with a detailed message, message.
	* @param message the detail message for LostConnectException
	*/
	public LostConnectException(String	message)
	{
		super(message);
	}
}

/* vim: set ts=4 noexpandtab: */
