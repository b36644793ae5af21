/*
 * Serial port event raised by a USB HID port; toXMLString renders its type and new value as XML
 * fragments, e.g. <eventType>…</eventType><eventValue>true</eventValue>.
 */
package com.alnolix.comm;

import javax.comm.SerialPortEvent;

public class 
UsbhidPortEvent
	extends SerialPortEvent
{
  private static final long serialVersionUID = 586937527993262651L;

  public 
  UsbhidPortEvent( 
	UsbhidPort port, 
	int eventtype, 
	boolean oldValue, 
	boolean newValue 
  ) {
	super( port, eventtype, oldValue, newValue );
  }

  public String 
  toXMLString() {
	return new StringBuffer("<eventType>")
	.append(getEventType())
	.append("</eventType><eventValue>")
	.append(getNewValue())
	.append("</eventValue>")
	.toString();
  }
}

/* vim: set ts=4 noexpandtab: */
