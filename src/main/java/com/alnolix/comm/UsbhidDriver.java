/*
 * Registers USB HID ports with the javax.comm port registry. initialize loads the usbjhid native
 * library and reads the driver's properties resource. It then walks numbered PortId entries from
 * index 0, turning each vid&pid value into a UsbhidDevicePath, registering the port name as type 3
 * and storing the path in usbuidPath. getCommPort later looks up that map to build a
 * UsbhidPortImpl. If the library fails to load, initialize returns before any port is registered.
 */
package com.alnolix.comm;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.comm.CommDriver;
import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;

public class
UsbhidDriver
	implements CommDriver
{
	static int traceFlags;
	static String portBasename = "HID";
	/**
	 * Maps port name to parsed device path; initialize fills it and getCommPort reads it, and
	 * Hashtable synchronizes each access.
	 */
	static Map<String, UsbhidDevicePath> usbuidPath = new Hashtable<>();


	public static final String HID_PROPERTIES_FILENAME = 
				"com/alnolix/comm/usbhid.comm.properties";

	public UsbhidDriver()
	{
	}

	public void initialize()
	{
		try
		{
			System.loadLibrary("usbjhid");
		}
		catch ( SecurityException ex )
		{
			  System.err.println("Security Exception usbjhid: " + ex);
			  return;
		}
		catch ( UnsatisfiedLinkError ex )
		{
			  System.err.println("Error loading usbjhid: " + ex);
			  return;
		}

		String driverName = getClass().getName();

		Properties installedDevices = new Properties();

		String fileName = HID_PROPERTIES_FILENAME;

		InputStream in = ClassLoader.getSystemResourceAsStream( fileName );

		if (in != null) {

			// it's a good idea to make the input stream buffered
			in = new BufferedInputStream( in );

			try {
				installedDevices.load( in );

			} catch ( Exception ex ) {
			} finally 
			{
				try
				{
					in.close();
				}
				catch (IOException ex)
				{
					System.err.println("Error loading properties file " 
									   + fileName + " :" + ex);
				}
				catch (Exception ex)
				{
					System.err.println("Unexpected exception"
										+" while closing stream"
										+" Exception.message = "
										+ex.getMessage());
				}
			}
		} else 
		{
			System.err.println(" file not found");
		}

		// Keys are prefixed with this class's full name; with no resource or no key the base name
		// stays "HID" and tracing 0, while a non-numeric trace value makes Integer.valueOf throw
		// out of initialize.
		portBasename = installedDevices.getProperty(driverName, "HID");
		traceFlags = Integer.valueOf( installedDevices.getProperty(driverName
															+".trace","0")
									).intValue();

		int index=0;
		String devVidPid;

	    // Enumeration stops at the first missing index, so with PortId.0 and PortId.2 only the
	    // first is read; port names follow the index, e.g. HID0.
	    while ((devVidPid = installedDevices.getProperty(driverName
												+".PortId."+index)
			   ) != null) {
 
			String portName = portBasename + index;

			int posPid = devVidPid.indexOf('&')+1;
			String pid;
			String vid;

			// Examples: "04d8" and "04d8&" both give pid "*", while "04d8&003f" gives vid "04d8"
			// and pid "003f".
			if( posPid==0 ) {   
				pid = "*";
				vid = devVidPid;
			}
			else
			if( posPid==devVidPid.length() ) { 
				pid = "*";
				vid = devVidPid.substring( 0, posPid-1 ); 
			}
			else {
				pid = devVidPid.substring( posPid );
				vid = devVidPid.substring( 0, posPid-1 ); 
			}

			UsbhidDevicePath path = UsbhidDevicePath.parse( 
				UsbhidDevicePath.formatDevicePath( vid, pid ) 
			);

			// An entry whose ids are not hex registers no port; the next index is still read.
			if( path!=null ) {
				// port type 3: USB HID
				CommPortIdentifier.addPortName( portName,
												3,
												this  );

				usbuidPath.put( portName, path );
			}
			++index;
		}
	}

	public CommPort getCommPort( String portName, int portType) 
	{
		// Returns null for any type other than 3, or when the port cannot be built or opened,
		// since that IOException is dropped.
		if( portType!=3 ) {
			// Invalid Port Type
			System.err.println("Invalid Port Type: ["+portName+" "+portType+"]");
		}
		else {
			try {
				return new UsbhidPortImpl( portName, 
						usbuidPath.get( portName )
				);
			}
			catch( IOException ex ) {
			}
		}
		
		return null;
	}

}

/* vim: set ts=4 noexpandtab: */
