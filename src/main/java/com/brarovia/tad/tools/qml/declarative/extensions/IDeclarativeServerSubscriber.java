package com.brarovia.tad.tools.qml.declarative.extensions;

import com.brarovia.tad.tools.qml.declarative.connection.DeclarativePacket;
import com.brarovia.tad.tools.qml.declarative.types.JQUTFString;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Service subscriber contributed to the extension point com.brarovia.tad.tools.qml.declarative.declarativeserver
 */
public interface IDeclarativeServerSubscriber
{

	/**
	 * The connected server, through which an activated service sends its packets
	 */
	interface IDeclarativeServer
	{

		void sendMessage( DeclarativePacket packet ) throws IOException;
	}

	/**
	 * Handles a packet of this service; the buffer stands after the module name
	 * 
	 * @return the decoded packet or null
	 */
	DeclarativePacket messageReceived( JQUTFString module, ByteBuffer buffer ) throws IOException;

	/**
	 * The server has announced this service
	 */
	void serviceActivated( IDeclarativeServer server );

	/**
	 * The server no longer offers this service, or the connection has ended
	 */
	void serviceDeactivated();
}
