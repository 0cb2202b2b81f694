/*
 * Stand-in for org.eclipse.wst.jsdt.debug.transport.packet.Request of the Eclipse JSDT debug transport,
 * which no package registry serves: only what this plug-in calls.
 */
package org.eclipse.wst.jsdt.debug.transport.packet;

/**
 * A packet sent to the debug target
 */
public interface Request extends Packet {
}
