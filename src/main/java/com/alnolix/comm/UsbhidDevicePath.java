/*
 * Parses and builds USB HID device path strings of the form \\USB\HID#Vid_xxxx&Pid_yyyy, keeping
 * the vendor and product ids as hex text. parse lower-cases and checks the input and returns null
 * on any mismatch. formatDevicePath and toString build the mixed-case form. A pid of "*" stands
 * for any product and maps to BIND_PID in getPid.
 */
package com.alnolix.comm;

public class UsbhidDevicePath {
	static final int BIND_PID = 999999;

	private String vid;
	private String pid;
  
	public static UsbhidDevicePath parse( String devicePath ) {
		String str = devicePath.trim().toLowerCase();
  	
		if( !str.startsWith( "\\\\usb\\hid#" ) )
			return null;
  	
		str = str.substring( str.indexOf( '#' ) );

		int posB = str.indexOf( "vid_" );
		if( posB==-1 )
			return null;
		
		posB += 4;
		int posE = str.indexOf( '&', posB );
		if( posE==-1 ) posE = str.length();
		
		String vid = str.substring( posB, posE );
		try {
			Integer.valueOf( vid, 16 ).intValue();
		}
		catch( Exception ex ) {
			return null;
		}

		String pid;
		posB = str.indexOf( "pid_" );
		if( posB!=-1 ) {
			// The pid runs to the end of the string, so anything after it must also be hex (or the
			// whole rest must be "*"), otherwise null is returned.
			pid = str.substring( posB+4 );
			if( !pid.equals( "*" ) )
				try {
					Integer.valueOf( pid, 16 ).intValue();
				}
				catch( Exception ex ) {
					return null;
				}
		}
		else
			pid = "*";

		return new UsbhidDevicePath( vid, pid );
	}

	public static String formatDevicePath( String vid, String pid ) {
		return new StringBuffer( "\\\\USB\\HID#Vid_" ).append( vid ).
			append( "&Pid_" ).append( pid ).toString();
	}

	UsbhidDevicePath( String vid, String pid ) {
		this.vid = vid;
		this.pid = pid;
	}

	public String Vid() {
		return vid;
	}

	public void Vid( String vid ) {
		this.vid = vid;
	}

	public int getVid() {
		return Integer.valueOf( vid, 16 );
	}

	public String Pid() {
		return pid;
	}

	public void Pid( String pid ) {
		this.pid = pid;
	}

	public int getPid() {
		return pid.equals( "*" )? BIND_PID : Integer.valueOf( pid, 16 ).
			intValue();
	}

	public String toString() {
		return new StringBuffer( "\\\\USB\\HID#Vid_" ).append( vid ).
			append( "&Pid_" ).append( pid ).toString();
	}
}

/* vim: set ts=4 noexpandtab: */
