/*
 * Stand-in for org.eclipse.wst.jsdt.debug.transport.packet.Packet of the Eclipse JSDT debug transport,
 * which no package registry serves: only what this plug-in calls.
 */
package org.eclipse.wst.jsdt.debug.transport.packet;

/**
 * A packet that crosses a connection
 */
public interface Packet {
}
