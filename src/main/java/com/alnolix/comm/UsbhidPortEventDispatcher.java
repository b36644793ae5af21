package com.alnolix.comm;

import java.util.EventObject;
import java.util.Vector;

import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

/**
 * The dispatcher class takes events and dispatches them to registered
 * listeners.  A consequence of this design is that listeners are always
 * called from the dispatcher thread.
 **/
public class 
UsbhidPortEventDispatcher
	implements Runnable
{
	String name;
	Thread dispatcher;
	boolean doDispatch;
	/**
	 * Both are Vectors, so single add and remove calls lock themselves; compound steps on the
	 * queue lock evlist.
	 */
	Vector listeners = new Vector();
	Vector evlist = new Vector();

	public 
	UsbhidPortEventDispatcher( String name ) 
	{
	    this.name = name;
	    dispatcher = null;
	    doDispatch = false;
	}

	public void 
	addListener( SerialPortEventListener listener )
	{
	    listeners.add( listener );
	}

	public void 
	removeListener( SerialPortEventListener listener )
	{
		listeners.remove( listener );
	}

	public Object[]
	getListenerList()
	{
		// Returns a snapshot, so delivery can iterate while listeners are added or removed.
		return listeners.toArray();
	}

	/**
	 * Append an event to the event queue
	 *
	 * @param e The event to be appended
	 */
	public void 
	postEvent( SerialPortEvent e )
	{
	    synchronized( evlist ) 
		{
	        evlist.add( e  );
	        // The thread starts lazily on the first event, and again after it has exited.
	        if ( (dispatcher == null) || !dispatcher.isAlive() ) 
			{
	            initThread();  // Restart the dispatch thread
	        }
	        evlist.notifyAll();
	    }
	}

	public void
	stop() 
	{
	    synchronized(evlist) 
		{
	        doDispatch = false;
	        evlist.clear();  // Discard pending events on stop
	        if ( (dispatcher != null) && dispatcher.isAlive() ) 
			{
	            // Wakes the dispatcher thread if it is waiting for events.
	            dispatcher.interrupt();
	        } else {
	            dispatcher = null;
	        }
	    }
	}

	final void
	initThread() 
	{
	    // The thread takes the dispatcher's name, e.g. "HID0_dispatcher".
	    dispatcher = new Thread( this, name );
	    doDispatch = true;
	    dispatcher.start();
	}

	void 
	pumpEvents()
	{
	    // Waits only when the queue is empty, so queued events are delivered back to back.
	    while ( doDispatch )
		{
	        doDispatch = pumpOneEvent();
	        synchronized( evlist ) 
			{
	            if ( dispatcher.isInterrupted() ) 
				{
	                doDispatch = false;
	            } else if (evlist.size() == 0) 
				{
	                try 
					{
	                    evlist.wait();
	                } catch ( InterruptedException ex ) 
					{
	                    // Normal termination
	                }
	            }
	        }
	    }
	}

	boolean
	pumpOneEvent()
	{
	    EventObject event;

	    // Copy event to avoid locking the queue
	    synchronized( evlist ) 
		{
	        // Events leave in FIFO order; listeners run outside the lock, so they can post further
	        // events without blocking the queue.
	        event = ( evlist.size() > 0 )  ?  (EventObject) evlist.remove( 0 ) : null;
	    }

	    // Test if there is a event to deliver
	    if ( event != null ) 
		{

			// Events that are not SerialPortEvents are dropped.
			if ( event instanceof SerialPortEvent ) 
			{

				final Object[] l = getListenerList();

				for (int i = 0; i < l.length; ++i) 
				{
					final Object pl = l[i];
					if ( !(pl instanceof SerialPortEventListener) )
						continue;
					((SerialPortEventListener) pl).serialEvent( (SerialPortEvent) event );
				}
			}
	    } 

		return true;
	}


	public void
	run() 
	{
	    try 
		{
	        pumpEvents();
	    } finally 
		{
	        synchronized( evlist ) 
			{
	            // Cleared under the evlist lock so that postEvent sees no live thread; an event
	            // posted during shutdown restarts the thread either here or there.
	            dispatcher = null;
	            if ( evlist.size()>0 ) 
				{
	                // just in case something showed up after the loop finished.
	                initThread();
	            }
	        }
	    }
	}
}

/* vim: set ts=4 noexpandtab: */
