/*
 * Stand-in for org.eclipse.wst.jsdt.debug.transport.exception.DisconnectedException of the Eclipse JSDT
 * debug transport, which no package registry serves: only what this plug-in calls.
 */
package org.eclipse.wst.jsdt.debug.transport.exception;

/**
 * Thrown when a packet can not be sent because the connection is gone
 */
public class DisconnectedException extends Exception {
	private static final long serialVersionUID = 1L;

	public DisconnectedException(String message, Throwable cause) {
		super(message, cause);
	}
}
