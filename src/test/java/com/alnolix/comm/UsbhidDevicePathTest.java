/*
 * Checks that parse reads a path built by formatDevicePath back into lower-cased vendor and
 * product ids, which paths bind any product of a vendor, and which paths parse rejects with null.
 */
package com.alnolix.comm;

import static com.alnolix.comm.UsbhidDevicePath.BIND_PID;
import static com.alnolix.comm.UsbhidDevicePath.formatDevicePath;
import static com.alnolix.comm.UsbhidDevicePath.parse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UsbhidDevicePathTest
{
	@Test
	public void parseGivesLowerCasedVidAndPid()
	{
		UsbhidDevicePath path = parse( formatDevicePath( "04B3", "01AF" ) );
		assertEquals( "04b3", path.Vid() );
		assertEquals( "01af", path.Pid() );
		// getPid gives the product id as a number: hex 01af is 431.
		assertEquals( 0x01af, path.getPid() );
	}

	@Test
	public void missingOrWildcardPidBinds()
	{
		// A path that ends after the vendor id and a product id of "*" both give BIND_PID.
		assertEquals( BIND_PID, parse( "\\\\USB\\HID#Vid_04B3" ).getPid() );
		assertEquals( BIND_PID, parse( formatDevicePath( "04B3", "*" ) ).getPid() );
	}

	@Test
	public void otherPathsBadVidAndTrailingTextGiveNull()
	{
		// A COM path, the non-hex digit G, an empty vendor id and text after the product id each
		// make parse return null.
		assertNull( parse( "\\\\USB\\COM#Vid_04B3&Pid_0100" ) );
		assertNull( parse( formatDevicePath( "04G3", "0100" ) ) );
		assertNull( parse( formatDevicePath( "", "0100" ) ) );
		assertNull( parse( formatDevicePath( "04B3", "0100&MI_00" ) ) );
	}
}

/* vim: set ts=4 noexpandtab: */
