/*
 * Stand-in for org.eclipse.wst.jsdt.debug.transport.Connection of the Eclipse JSDT debug transport,
 * which no package registry serves: only what this plug-in calls.
 */
package org.eclipse.wst.jsdt.debug.transport;

import java.io.IOException;

import org.eclipse.wst.jsdt.debug.transport.packet.Packet;

/**
 * A connection that packets are written to and read from
 */
public interface Connection {

	boolean isOpen();

	void writePacket(Packet packet) throws IOException;

	/** Blocks until the next packet arrives */
	Packet readPacket() throws IOException;

	void close() throws IOException;
}
