import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.SerialPort;

import com.alnolix.comm.UsbhidDriver;
import com.alnolix.comm.UsbhidPortEvent;

/**
 * Plays the javax.comm host's part: starts the driver, then does what an application does with a
 * port: opens the port named by args[0], prints its events, writes args[1] and prints what the
 * device sends within a second.
 */
public class UsbhidExample
{
	public static void main( String[] args ) throws Exception
	{
		new UsbhidDriver().initialize();

		final CommPort port;
		try {
			port = CommPortIdentifier.getPortIdentifier( args[0] ).open( "UsbhidExample", 2000 );
		}
		catch( NoSuchPortException ex ) {
			System.err.println( "No such port: "+args[0] );
			System.exit( 1 );
			return;
		}
		if( port==null ) {
			System.err.println( "Cannot open port "+args[0] );
			System.exit( 1 );
		}

		try {
			final SerialPort serial = (SerialPort) port;
			serial.addEventListener( ev -> System.out.println( ((UsbhidPortEvent) ev).toXMLString() ) );
			serial.notifyOnDataAvailable( true );
			serial.notifyOnCarrierDetect( true );

			port.getOutputStream().write( args[1].getBytes() );

			port.enableReceiveTimeout( 1000 );
			final byte[] b = new byte[ 256 ];
			final int n = port.getInputStream().read( b );
			System.out.println( "Read: "+new String( b, 0, Math.max( n, 0 ) ) );
		}
		finally {
			port.close();
		}
	}
}

/* vim: set ts=4 noexpandtab: */
