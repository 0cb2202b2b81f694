/*
 * Stand-in for org.eclipse.wst.jsdt.debug.transport.DebugSession of the Eclipse JSDT debug transport,
 * which no package registry serves: only what this plug-in calls.
 */
package org.eclipse.wst.jsdt.debug.transport;

import java.io.IOException;

import org.eclipse.wst.jsdt.debug.transport.exception.DisconnectedException;
import org.eclipse.wst.jsdt.debug.transport.packet.Packet;

/**
 * Sends packets over a connection and keeps reading the packets that arrive on it
 */
public class DebugSession {
	private final Connection connection;

	public DebugSession(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Starts the thread that reads packets until the connection ends;
	 * when the other side goes away it closes the connection.
	 */
	public void startThreads() {
		Thread reader = new Thread(() -> {
			try {
				while (connection.isOpen()) {
					connection.readPacket();
				}
			} catch (IOException e) {
				try {
					if (connection.isOpen()) {
						connection.close();
					}
				} catch (IOException ignored) {
				}
			}
		}, "DebugSession packet reader");
		reader.setDaemon(true);
		reader.start();
	}

	public void send(Packet packet) throws DisconnectedException {
		try {
			synchronized (connection) {
				connection.writePacket(packet);
			}
		} catch (IOException e) {
			throw new DisconnectedException(e.getMessage(), e);
		}
	}
}
