/*
 * Stand-in for org.eclipse.wst.jsdt.debug.transport.TransportService of the Eclipse JSDT debug transport,
 * which no package registry serves: only what this plug-in calls.
 */
package org.eclipse.wst.jsdt.debug.transport;

import java.io.IOException;

/**
 * Opens connections to a debug target
 */
public interface TransportService {

	/**
	 * Connects to the address ("host:port") and does the transport's handshake
	 * @param attachTimeout how long connecting may take, in milliseconds
	 * @param handshakeTimeout how long the handshake may take, in milliseconds
	 */
	Connection attach(String address, long attachTimeout, long handshakeTimeout) throws IOException;
}
