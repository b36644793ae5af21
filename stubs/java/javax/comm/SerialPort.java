/*
 * Stand-in for the Java Communications API (javax.comm), which no package registry serves:
 * the members that this driver and its host call.
 */
package javax.comm;

/**
 * A port that raises SerialPortEvents.
 */
public abstract class SerialPort extends CommPort
{
}

/* vim: set ts=4 noexpandtab: */
