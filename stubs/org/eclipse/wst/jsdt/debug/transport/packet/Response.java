/*
 * Stand-in for org.eclipse.wst.jsdt.debug.transport.packet.Response of the Eclipse JSDT debug transport,
 * which no package registry serves: only what this plug-in calls.
 */
package org.eclipse.wst.jsdt.debug.transport.packet;

import java.util.Map;

/**
 * The debug target's answer to a request
 */
public interface Response extends Packet {

	Map<String, String> getBody();

	boolean isSuccess();

	boolean isRunning();
}
