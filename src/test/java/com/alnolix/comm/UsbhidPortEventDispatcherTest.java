/*
 * Drives a UsbhidPortEventDispatcher directly; the HID1 port is only the source named in posted
 * events. The first test expects each event to reach every listener in the order listeners were
 * added, all on a thread named as the dispatcher. The second expects stop to drop events still
 * queued behind the one being handled.
 */
package com.alnolix.comm;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.comm.SerialPortEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class UsbhidPortEventDispatcherTest
{
	/**
	 * Shared by both tests: opened once with port type 3 and closed after all of them.
	 */
	static UsbhidPort SOURCE;

	@BeforeClass
	public static void openSource()
	{
		final UsbhidDriver driver = new UsbhidDriver();
		driver.initialize();
		SOURCE = (UsbhidPort) driver.getCommPort( "HID1", 3 );
	}

	@AfterClass
	public static void closeSource()
	{
		SOURCE.close();
	}

	@Test
	public void everyListenerGetsEachEventInOrderOnTheDispatcherThread() throws Exception
	{
		final UsbhidPortEventDispatcher dispatcher = new UsbhidPortEventDispatcher( "HIDT_dispatcher" );
		final List<String> got = new Vector<>();
		// Two events times two listeners gives four calls.
		final CountDownLatch done = new CountDownLatch( 4 );
		for( final String who : new String[] { "a", "b" } )
			dispatcher.addListener( ev -> {
				// One string records listener, event and thread name, so the order and the thread
				// are checked by one list compare; Vector because listeners add from the
				// dispatcher thread.
				got.add( who+((UsbhidPortEvent) ev).toXMLString()+"@"+Thread.currentThread().getName() );
				done.countDown();
			} );

		dispatcher.postEvent( new UsbhidPortEvent( SOURCE, SerialPortEvent.DATA_AVAILABLE, false, true ) );
		dispatcher.postEvent( new UsbhidPortEvent( SOURCE, SerialPortEvent.CD, true, false ) );

		assertTrue( done.await( 5, SECONDS ) );
		// Types 1 and 6 are DATA_AVAILABLE and CD, and eventValue shows each event's new value.
		final String data = "<eventType>1</eventType><eventValue>true</eventValue>@HIDT_dispatcher";
		final String cd = "<eventType>6</eventType><eventValue>false</eventValue>@HIDT_dispatcher";
		assertEquals( Arrays.asList( "a"+data, "b"+data, "a"+cd, "b"+cd ), got );
		dispatcher.stop();
	}

	@Test
	public void stopDiscardsQueuedEvents() throws Exception
	{
		final UsbhidPortEventDispatcher dispatcher = new UsbhidPortEventDispatcher( "HIDT_dispatcher" );
		final List<Integer> got = new Vector<>();
		final CountDownLatch inFirst = new CountDownLatch( 1 );
		dispatcher.addListener( ev -> {
			got.add( ev.getEventType() );
			inFirst.countDown();
			try {
				// Holding the first event for 5 seconds keeps events 2 and 3 queued while stop is
				// called.
				Thread.sleep( 5000 );
			}
			catch( InterruptedException ex ) {
				// Restores the interrupt flag if the sleep is interrupted.
				Thread.currentThread().interrupt();
			}
		} );

		for( int type = 1; type<=3; ++type )
			dispatcher.postEvent( new UsbhidPortEvent( SOURCE, type, false, true ) );
		assertTrue( inFirst.await( 5, SECONDS ) );
		dispatcher.stop();
		// Gives a queued event time to reach the listener, so a list holding only 1 shows the
		// events were dropped.
		Thread.sleep( 300 );
		assertEquals( Arrays.asList( 1 ), got );
	}
}

/* vim: set ts=4 noexpandtab: */
