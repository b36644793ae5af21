/*
 * Stand-in for the Java Communications API (javax.comm), which no package registry serves:
 * the members that this driver and its host call.
 */
package javax.comm;

/**
 * Thrown for a port name that no driver registered.
 */
public class NoSuchPortException extends Exception
{
}

/* vim: set ts=4 noexpandtab: */
