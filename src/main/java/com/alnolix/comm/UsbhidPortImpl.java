/*
 * Implements a USB HID port over native methods, with javax.comm-style streams, timeouts,
 * thresholds and event notification. The constructor checks the device path, then calls
 * nativeConstructor and open. open starts a thread running the native pnpInitialize and pnpRun,
 * then binds or opens the device. Codes reaching UsbhidDeviceChange become UsbhidPortEvents only
 * when the matching notifyMask bit is set, and they go to a UsbhidPortEventDispatcher that calls
 * listeners on its own thread. The inner streams delegate to read and write, and read polls
 * available and waits on readSignal in steps of at most TIME_TICK milliseconds.
 */
package com.alnolix.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

public final class UsbhidPortImpl extends UsbhidPort implements Runnable {
	/**
	 * Device change codes compared with wParam in UsbhidDeviceChange; only arrival and
	 * remove-complete are acted on there.
	 */
	static final int DBT_DEVICEARRIVAL            = 0x8000;
	static final int DBT_DEVICEQUERYREMOVE        = 0x8001;
	static final int DBT_DEVICEQUERYREMOVEFAILED  = 0x8002;
	static final int DBT_DEVICEREMOVEPENDING      = 0x8003;
	static final int DBT_DEVICEREMOVECOMPLETE     = 0x8004;
	static final int DBT_DEVICETYPESPECIFIC       = 0x8005;

	/**
	 * Code for incoming data, handled in UsbhidDeviceChange next to the device change codes.
	 */
	static final int APP_DATAAVAILABLE            = 1;

	/**
	 * Bits for notifyMask; the methods here set and clear only NOTIFY_DATA_AVAIL and NOTIFY_CD.
	 */
	static final int NOTIFY_DATA_AVAIL            = 1;
	static final int NOTIFY_OUTPUT_EMPTY          = 2;
	static final int NOTIFY_RI                    = 4;
	static final int NOTIFY_CTS                   = 8;
	static final int NOTIFY_DSR                   = 0x10;
	static final int NOTIFY_CD                    = 0x20;
	static final int NOTIFY_OE                    = 0x40;
	static final int NOTIFY_PE                    = 0x80;
	static final int NOTIFY_FE                    = 0x100;
	static final int NOTIFY_BI                    = 0x200;

	/**
	 * Milliseconds of one wait in read, and the upper bound of each wait when a timeout is set.
	 */
	static final int TIME_TICK = 200;
	
	private Thread PNPThread = null;
	private UsbhidPortEventDispatcher eventDispatcher;
	private int notifyMask = 0;
	/**
	 * For both rcvTimeout and rcvThreshold, -1 means disabled; the enable methods accept only
	 * values of 0 or more.
	 */
	private int rcvTimeout = -1;
	private int rcvThreshold = -1;
	/**
	 * Data-available state sent as the new value of DATA_AVAILABLE events.
	 */
	private boolean stateData;
	private InputStream ins;
	private OutputStream outs;
	private UsbhidDevicePath devicePath = null;
	/**
	 * One-byte scratch buffer reused by write(int).
	 */
	private byte[] wa;

	/**
	 * Monitor that read waits on between polls; a notify on it ends the current wait early.
	 */
	Object readSignal;



	public UsbhidPortImpl( String portName, UsbhidDevicePath path ) 
		throws IOException
	{
		super.name = portName;
		// The port counts as down until open succeeds and clears this flag.
		down = true;
		devicePath = path;

		if( devicePath.getVid()==-1 || devicePath.getPid()==-1 )
			throw new IOException( "Invalid device path "+path.toString() );

		if( !nativeConstructor( portName, path.getVid(), path.getPid() ) )
			throw new IOException( "Unable to create port "+portName );

		if( !open() )
			throw new IOException( "Cannot open port "+portName );

		wa = new byte[ 1 ];
	
		stateData = false;

		eventDispatcher = new UsbhidPortEventDispatcher( portName+"_dispatcher" );

		readSignal = new Object();
	}

	boolean open()
	{
		// Reuses a live PnP thread; otherwise it starts one and waits up to 1000 ms on this port's
		// monitor, returning earlier if notified, before checking whether that thread is still
		// alive.
		if( PNPThread == null || !PNPThread.isAlive() ) 
		{
	        PNPThread = new Thread( this, "USBHID_PnpThread" );
	        PNPThread.start();
	        synchronized( this ) 
			{
        		try 
				{
            		this.wait( 1000 );
        		} catch (InterruptedException ex) 
				{
        		}
			}
	    }

		// If the thread has already ended, open returns false and the constructor throws
		// IOException.
		if( !PNPThread.isAlive() )
			return false;

		// A wildcard pid ("*", mapped to BIND_PID) goes through nativeBind, and any concrete pid
		// goes through nativeOpen.
		if( devicePath.getPid()==UsbhidDevicePath.BIND_PID )
			nativeBind();
		else
			nativeOpen();

		outs = new UsbhidOutputStream( this );
		ins = new UsbhidInputStream( this );

		down = false;

		return true;
 	}

	public String getVersion()
	{
	  return nativeGetVersion();
	}

	public String getDriverInfo()
	{
		return nativeGetDriverInfo();
	}

	/**
	 * Closes the native device first, then drops every listener and stops the dispatcher, which
	 * discards pending events, before the inherited close runs.
	 */
	public synchronized void close() 
	{
		nativeClose();
		if (eventDispatcher != null) 
		{
  			removeEventListener();
  			eventDispatcher.stop();
		}
		super.close();
	}

	public InputStream getInputStream() throws IOException 
	{
		closed();
		return ins;
	}

	public OutputStream getOutputStream() throws IOException 
	{
		closed();
		return outs;
	}

	public void enableReceiveTimeout( int rcvTimeout ) throws
		UnsupportedCommOperationException
	{
	    // A value of 0 is accepted and makes read return after a single poll without waiting.
	    if ( rcvTimeout < 0 ) 
		{
	      throw new UnsupportedCommOperationException( 
			"This timeout value is not supported" 
		  );	    
		}
		this.rcvTimeout = rcvTimeout;
	}

	public void disableReceiveTimeout() 
	{
		this.rcvTimeout = -1;
	}

	public boolean isReceiveTimeoutEnabled() 
	{
		if ( this.rcvTimeout != -1 ) 
			return true;
		else
			return false;
	}

	public int getReceiveTimeout() 
	{
		return this.rcvTimeout;
	}

	public void enableReceiveThreshold( final int count )
		throws UnsupportedCommOperationException 
	{
		// A threshold of 0 is accepted; read then treats min(0, len) = 0 as met and returns after
		// the first poll.
		if ( count < 0 )
	    {
	      throw new UnsupportedCommOperationException(
			"This threshold value is not supported"
		  );
	    }
	    this.rcvThreshold = count;
	}

	public void disableReceiveThreshold() 
	{
		this.rcvThreshold = -1;
	}

	public boolean isReceiveThresholdEnabled() 
	{
		if ( this.rcvThreshold != -1 )
			return true;
	    else
			return false;
	}
	 
	public int getReceiveThreshold() 
	{
		return this.rcvThreshold;
	}

	public int getInputBufferSize() 
	{
		// An IOException from the native call is reported as a size of 0.
		try {
			return nativeGetInputBufferSize();
		}
		catch( IOException ex ) {
			return 0;
		}
	}

	public int getOutputBufferSize() 
	{
		try {
			return nativeGetOutputBufferSize();
		}
		catch( IOException ex ) {
			return 0;
		}
	}

	/**
	 * The mask bit decides whether UsbhidDeviceChange posts CD events; the native side is told
	 * separately.
	 */
	public synchronized void notifyOnCarrierDetect( boolean notify ) 
	{
		if ( notify )
			notifyMask |= NOTIFY_CD;
		else
			notifyMask &= ~NOTIFY_CD;
		nativeNotifyOnCarrierDetect( notify );
	}

	/**
	 * The mask bit decides whether APP_DATAAVAILABLE codes become DATA_AVAILABLE events.
	 */
	public synchronized void notifyOnDataAvailable( boolean notify ) 
	{
		if( notify )
			notifyMask |= NOTIFY_DATA_AVAIL;
		else
			notifyMask &= ~NOTIFY_DATA_AVAIL;

		nativeNotifyOnDataAvailable( notify );
	}    
	 
	public boolean isCD() 
	{
	  return nativeIsCD();
	}

	void
	postEvent( UsbhidPortEvent evt ) 
	{
  		eventDispatcher.postEvent( evt );
	}

	/**
	 * Listeners are kept in the dispatcher's list, so none is refused here and several can be
	 * registered.
	 */
	public synchronized void 
	addEventListener( SerialPortEventListener lsnr )
			throws TooManyListenersException 
	{
		eventDispatcher.addListener( lsnr );
	}

	public synchronized void
	removeEventListener()
	{
		// Works on a snapshot array, so removing entries does not disturb the loop.
		final Object[] l = eventDispatcher.getListenerList();

		for (int i = 0; i < l.length; ++i) 
		{
			final Object lpl = l[i];
			if ( lpl instanceof SerialPortEventListener )
				eventDispatcher.removeListener(
					(SerialPortEventListener) lpl
				);
		}
	}

	public synchronized void
	removeEventListener( SerialPortEventListener lsnr )
	{
		eventDispatcher.removeListener( lsnr );
	}
	 
	/**
	 * close runs before nativeFinalize, so the port is closed before the native side is finalized.
	 */
	protected void finalize() throws Throwable
	{
		close();
		nativeFinalize();
	}

	void
	write( int i ) throws IOException
	{
		// Only the low 8 bits of i are sent.
		wa[0] = (byte) i;
		write( wa, 0, 1 );
	}

	void
	write( byte[] b, int off, int len ) throws IOException
	{
    	nativeWrite( b, off, len );
	}

	int
	read() throws IOException 
	{
		final byte[] b = new byte[1];
		final int len = read( b, 0, 1 );
		// Masks the byte to 0–255; -1 is returned whenever no byte was read, including a timeout
		// with nothing read.
		return len==1? b[0]&0xFF : -1;
	}

	int
	read( byte[] b, int off, int len ) throws IOException
	{
        // ticks is the length of one wait and maxWaitTicks the number of waits allowed: timeout
        // 1000 gives 200 ms and 5 waits, 50 gives 50 ms and 1, and 250 gives 200 ms and 1, since
        // integer division drops the rest.
        final int maxWaitTicks, ticks;

		if( rcvTimeout==0 ) {
			ticks = TIME_TICK;
			maxWaitTicks = 0;
		}
		else 
		if( rcvTimeout==-1 ) {
			ticks = TIME_TICK;
			maxWaitTicks = 0;
		}
        else {
            ticks = ( rcvTimeout>=TIME_TICK )? TIME_TICK : rcvTimeout;
            maxWaitTicks = rcvTimeout/ticks;
        }

        int nread = 0;
        int nwait = 0;

        while( nread<len ) 
		{
            // nativeRead is only called when available reports buffered bytes.
            final int navail = available();
            if( navail>0 ) {
                final int n = nativeRead( 
					b, 
					off+nread, 
					len-nread
				);
                // A negative count from nativeRead ends the read with the bytes gathered so far.
                if( n<0 )
                    return nread;
                nread += n;
            }
            if( nread==len )
                return nread;  

            // Timeout 0 means one poll, returning whatever was read, possibly 0.
            if( rcvTimeout==0 )
                return nread;

            // No timeout: without a threshold, return once any byte is read; with one, return once
            // min(threshold, len) bytes are in, e.g. threshold 4 and len 10 returns at 4 bytes and
            // len 2 at 2; otherwise wait again with no limit.
            if( rcvTimeout==-1 ) 
			{
                if( rcvThreshold==-1 ) 
				{
                    if( nread>0 ) 
						return nread;
                } 
				else 
				if( nread>=Math.min(rcvThreshold,len) ) 
					return nread;		

            } 
			else 
			{
                // nwait is checked before each wait, so maxWaitTicks 5 allows five waits and the
                // sixth pass returns; the same byte and threshold rules can end it sooner.
                if( nwait>=maxWaitTicks ) 
                    return nread;		
                else 
				{
                    if( rcvThreshold==-1 ) 
					{
                        if( nread>0 ) 
							return nread;
                    } 
					else 
					if( nread>=Math.min(rcvThreshold,len) ) 
						return nread;			
                }
            }

			synchronized( readSignal ) 
			{
				++nwait;
				try {
					readSignal.wait( ticks );
				}
				catch( InterruptedException ex ) {
					// An interrupt ends the read with the bytes already copied into b, or -1 if
					// there are none, and leaves the thread interrupted.
					Thread.currentThread().interrupt();
					return nread>0? nread : -1;
				}
			}
        }
        return nread;
	}

  
	public void
	run() 
	{
		// Body of the PnP thread started by open: native setup, then the native loop; once pnpRun
		// returns the thread ends, and the next open starts a new one.
		pnpInitialize();
		pnpRun();
  	}

	/**
	 * Turns a code into events while holding this port's monitor; codes other than arrival,
	 * remove-complete and APP_DATAAVAILABLE are ignored, and nothing is posted unless the matching
	 * notifyMask bit is set.
	 */
	private void
	UsbhidDeviceChange( int wParam )
	{
		synchronized ( this ) 
		{
			if ( wParam == DBT_DEVICEARRIVAL ) 
			{
				// Arrival posts a CD event with old value false and the new value from nativeIsCD;
				// remove-complete does the same with old value true.
				if ( ( notifyMask & NOTIFY_CD ) == NOTIFY_CD ) 
				{
					postEvent( new UsbhidPortEvent( this,
					             SerialPortEvent.CD,
					             false,
					             nativeIsCD()) );
				}
			}
			else
			if ( wParam == DBT_DEVICEREMOVECOMPLETE ) 
			{
				if ( ( notifyMask & NOTIFY_CD ) == NOTIFY_CD ) 
				{
					postEvent( new UsbhidPortEvent( this,
									SerialPortEvent.CD,
									true,
									nativeIsCD()) );
				}
			}
			else
			if ( wParam == APP_DATAAVAILABLE ) 
			{
				// stateData is set true here and this class never clears it, so from the second
				// event on the posted old value is true as well.
				boolean oldVal = stateData;
				stateData = true;
					if ( ( notifyMask & NOTIFY_DATA_AVAIL ) == NOTIFY_DATA_AVAIL ) 
					{
					  postEvent( new UsbhidPortEvent( this,
									  SerialPortEvent.DATA_AVAILABLE,
									  oldVal,
									  stateData) );
					}
			}
		}
	}

	private int 
	getNativeHandle()
	{
			return nativeHandle;
	}

	private void 
	setNativeHandle( int val )
	{
			nativeHandle = val;
	}



	/**
	 * Byte count that read polls before each nativeRead, and what the input stream's available
	 * returns.
	 */
	native int available() throws IOException;

	native void wiatIOComplete( int bytes );

	private native void nativeCloseInputStream();
	private native void nativeCloseOutputStream();
	private native boolean nativeConstructor( String name, int vid, int pid );
	private native void nativeOpen();
	private native void nativeClose();
	private native void nativeBind();
	private native void nativeFinalize();
	private native void pnpInitialize();
	private native void pnpRun();
	private native boolean nativeIsCD();
	private native int nativeWrite( byte[] b, int off, int len ) throws IOException;
	private native int nativeRead( byte[] b, int off, int len ) throws IOException;
	private native int nativeGetInputBufferSize() throws IOException;
	private native int nativeGetOutputBufferSize() throws IOException;
	private native void nativeNotifyOnDataAvailable( boolean notify );
	private native void nativeNotifyOnCarrierDetect( boolean notify );
	private native String nativeGetVersion();

	private native String nativeGetDriverInfo();


	int nativeHandle = 0;


	static class UsbhidInputStream extends InputStream 
	{
	    private UsbhidPortImpl port;

	    UsbhidInputStream( UsbhidPortImpl port ) 
		{
			this.port = port;
	    }
 
	    /**
	     * Closing the stream only calls nativeCloseInputStream; the port itself stays open.
	     */
	    public synchronized void close() throws java.io.IOException 
		{
			port.nativeCloseInputStream();
	    }

	    public int read() throws java.io.IOException 
		{
			return port.read();
	    }

	    public int read(byte[] b) throws java.io.IOException 
		{
			if (b == null) 
			{
		  		throw new NullPointerException();
			}

			return port.read(b, 0, b.length);
	    }

	    /**
	     * Rejects a null array or an out-of-range offset and length before reading from the port.
	     */
	    public int read(byte[] b, int off, int len) throws java.io.IOException 
		{
			if (b == null) 
			{
		  		throw new NullPointerException();
			} else if ((off < 0) || (len < 0) || ((off + len) > b.length)) 
			{
		  		// Mimic behavior specified in InputStream.read()
		  		throw new IndexOutOfBoundsException();
			}
			return port.read(b, off, len);
	    }

	    public int available() throws java.io.IOException 
		{
			return port.available();
	    }
	}

	static class UsbhidOutputStream extends OutputStream
	{
	    private UsbhidPortImpl port;

	    UsbhidOutputStream( UsbhidPortImpl port) 
		{
			this.port = port;
	    }

	    public synchronized void close() throws java.io.IOException 
		{
			port.nativeCloseOutputStream();
	    }

	    /**
	     * Writes are synchronized on this stream, so writes through it do not interleave,
	     * including their use of the shared wa buffer in write(int).
	     */
	    public synchronized void write(int b) throws java.io.IOException 
		{
			port.write(b);
	    }

	    public synchronized void write(byte[] b) throws java.io.IOException 
		{
			if (b == null) 
			{
		  		throw new NullPointerException();
			}
			port.write(b, 0, b.length);
	    }

	    public synchronized void write(byte[] b, int off, int len) throws 
			java.io.IOException 
		{
			if (b == null) 
			{
		  		throw new NullPointerException();
			} else if ((off < 0) || (len < 0) || ((off + len) > b.length)) 
			{
		  		// Mimic behavior specified in OutputStream.write()
		  		throw new IndexOutOfBoundsException();
			}
			port.write(b, off, len);
	    }
	}
}

/* vim: set ts=4 noexpandtab: */
