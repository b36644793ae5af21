/*
 * Each test starts from a bus holding only the device file 04b3_0100, initializes the driver, may
 * open a port through CommPortIdentifier and closes it afterwards. Bytes appended to a device file
 * are what the device sends, and bytes written to the port are expected in that device's file plus
 * ".out". Deleting or creating a device file unplugs or plugs the device, which the port reports
 * as CD events that the listener puts in a queue.
 */
package com.alnolix.comm;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.SerialPortEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The driver and its ports as the host uses them, on devices simulated as files in USBJHID_BUS.
 */
public class UsbhidDriverTest
{
	/**
	 * System.getenv gives null when USBJHID_BUS is unset, and new File(null) then throws a
	 * NullPointerException as the class loads.
	 */
	static final File BUS = new File( System.getenv( "USBJHID_BUS" ) );
	static final File DEVICE = new File( BUS, "04b3_0100" );

	final UsbhidDriver driver = new UsbhidDriver();
	/**
	 * The listener fills this queue from whichever thread delivers events, and nextEvent waits on
	 * it.
	 */
	final BlockingQueue<SerialPortEvent> events = new LinkedBlockingQueue<>();
	UsbhidPortImpl port;

	@Before
	public void plugIn() throws Exception
	{
		BUS.mkdirs();
		// Deleting every file clears ".out" files and other products left by earlier tests, so
		// each test sees only DEVICE.
		for( File file : BUS.listFiles() )
			file.delete();
		DEVICE.createNewFile();
		driver.initialize();
	}

	@After
	public void closePort()
	{
		// Null when the test never called open.
		if( port!=null )
			port.close();
	}

	UsbhidPortImpl open( String name ) throws Exception
	{
		// The cast holds only while the driver hands out UsbhidPortImpl objects for port type 3.
		port = (UsbhidPortImpl) CommPortIdentifier.getPortIdentifier( name ).open( "UsbhidDriverTest", 0 );
		port.addEventListener( events::add );
		port.notifyOnDataAvailable( true );
		port.notifyOnCarrierDetect( true );
		return port;
	}

	static void feed( String bytes ) throws Exception
	{
		// APPEND keeps earlier bytes: feeding "ab" and then "cd" leaves "abcd" in the file.
		Files.write( DEVICE.toPath(), bytes.getBytes(), StandardOpenOption.APPEND );
	}

	static String written( String device ) throws Exception
	{
		return new String( Files.readAllBytes( new File( BUS, device+".out" ).toPath() ) );
	}

	SerialPortEvent nextEvent( int type ) throws Exception
	{
		// Fails when no event arrives within 5 seconds or when it has another type.
		final SerialPortEvent ev = events.poll( 5, SECONDS );
		assertNotNull( ev );
		assertEquals( type, ev.getEventType() );
		return ev;
	}

	@Test
	public void initializeRegistersAPortPerEntry()
	{
		// HID0 names one product, and HID1 takes any product of the vendor ("*"); a size of 2
		// means the properties on the class path give exactly these two entries.
		assertEquals( "\\\\USB\\HID#Vid_04b3&Pid_0100", UsbhidDriver.usbuidPath.get( "HID0" ).toString() );
		assertEquals( "\\\\USB\\HID#Vid_04b3&Pid_*", UsbhidDriver.usbuidPath.get( "HID1" ).toString() );
		assertEquals( 2, UsbhidDriver.usbuidPath.size() );
	}

	@Test
	public void anEntryWithoutHexIdsRegistersNoPort() throws Exception
	{
		// A properties file ahead of the shipped one on the class path, read by this initialize alone.
		final File props = new File( new File( UsbhidDriverTest.class.getResource( "/" ).toURI() ),
				UsbhidDriver.HID_PROPERTIES_FILENAME );
		props.getParentFile().mkdirs();
		// Entry 0 has the non-hex digit G, so BAD0 is never registered, while entry 1 has its
		// upper-case ids lower-cased.
		Files.write( props.toPath(), ( "com.alnolix.comm.UsbhidDriver=BAD\n"
				+"com.alnolix.comm.UsbhidDriver.PortId.0=04G3&0100\n"
				+"com.alnolix.comm.UsbhidDriver.PortId.1=04B3&0100\n" ).getBytes() );
		try {
			driver.initialize();
			assertThrows( NoSuchPortException.class, () -> CommPortIdentifier.getPortIdentifier( "BAD0" ) );
			assertEquals( "\\\\USB\\HID#Vid_04b3&Pid_0100", UsbhidDriver.usbuidPath.get( "BAD1" ).toString() );
		}
		finally {
			props.delete();
			// usbuidPath is static, so BAD1 would otherwise stay and break the size check in other
			// tests.
			UsbhidDriver.usbuidPath.remove( "BAD1" );
		}
	}

	@Test
	public void onlyPortType3IsServed()
	{
		// Type 1 gives null; the dispatcher test opens HID1 with type 3.
		assertNull( driver.getCommPort( "HID0", 1 ) );
	}

	@Test
	public void writtenBytesReachTheDevice() throws Exception
	{
		open( "HID0" ).getOutputStream().write( "hello".getBytes() );
		assertEquals( "hello", written( "04b3_0100" ) );
	}

	@Test
	public void deviceInputRaisesDataAvailableAndIsRead() throws Exception
	{
		open( "HID0" );
		feed( "abc" );
		assertTrue( nextEvent( SerialPortEvent.DATA_AVAILABLE ).getNewValue() );
		final byte[] b = new byte[ 8 ];
		assertEquals( 3, port.getInputStream().read( b ) );
		assertEquals( "abc", new String( b, 0, 3 ) );
	}

	@Test
	public void readEndsAtTheTimeoutOrTheThreshold() throws Exception
	{
		final InputStream in = open( "HID0" ).getInputStream();
		final byte[] b = new byte[ 8 ];
		port.enableReceiveTimeout( 0 );
		// A timeout of 0 makes read return 0 bytes at once when nothing is waiting.
		assertEquals( 0, in.read( b ) );

		port.enableReceiveTimeout( 400 );
		final long start = System.nanoTime();
		assertEquals( 0, in.read( b ) );
		// With 400 ms the read must block; the 350 ms bound leaves slack for timer granularity.
		assertTrue( System.nanoTime()-start>=350000000L );

		port.disableReceiveTimeout();
		port.enableReceiveThreshold( 4 );
		feed( "ab" );
		new Thread( () -> {
			try {
				Thread.sleep( 300 );
				feed( "cd" );
			}
			catch( Exception ex ) {
			}
		} ).start();
		// Without a timeout, a threshold of 4 keeps read waiting after "ab" until "cd" arrives 300
		// ms later, so it returns 4 and not 2.
		assertEquals( 4, in.read( b ) );
		assertEquals( "abcd", new String( b, 0, 4 ) );
	}

	@Test
	public void unplugLosesTheDeviceAndPlugBackFindsIt() throws Exception
	{
		open( "HID0" );
		DEVICE.delete();
		// Deleting the file gives a CD event with new value false, after which both streams throw
		// LostConnectException.
		assertFalse( nextEvent( SerialPortEvent.CD ).getNewValue() );
		assertThrows( LostConnectException.class, () -> port.getInputStream().read() );
		assertThrows( LostConnectException.class, () -> port.getOutputStream().write( 1 ) );

		DEVICE.createNewFile();
		// Recreating the file gives CD true and isCD reports the device present again.
		assertTrue( nextEvent( SerialPortEvent.CD ).getNewValue() );
		assertTrue( port.isCD() );
	}

	@Test
	public void boundPortTakesAnyProductOfItsVendor() throws Exception
	{
		// Only 04b3_0200 is left on the bus, so the bound port HID1 must write to it.
		DEVICE.delete();
		new File( BUS, "04b3_0200" ).createNewFile();
		open( "HID1" ).getOutputStream().write( 'k' );
		assertEquals( "k", written( "04b3_0200" ) );
	}

	@Test
	public void infoComesFromTheAttachedDevice() throws Exception
	{
		open( "HID0" );
		assertFalse( port.getVersion().isEmpty() );
		assertTrue( port.getDriverInfo().contains( "04b3_0100" ) );
		assertEquals( 64, port.getInputBufferSize() );
		assertEquals( 64, port.getOutputBufferSize() );

		DEVICE.delete();
		// Waiting for the CD event makes sure the port has seen the unplug before its info is
		// read; unplugged, the buffer size drops from 64 to 0.
		nextEvent( SerialPortEvent.CD );
		assertFalse( port.getDriverInfo().contains( "04b3_0100" ) );
		assertEquals( 0, port.getInputBufferSize() );
	}

	@Test
	public void closedPortGivesNoStream() throws Exception
	{
		// close sets down in UsbhidPort, and the test expects getInputStream then to throw
		// LostConnectException.
		open( "HID0" ).close();
		assertThrows( LostConnectException.class, port::getInputStream );
	}
}

/* vim: set ts=4 noexpandtab: */
