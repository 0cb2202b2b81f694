/*
 * Wraps a command and payload as a packet of type "request" and gives it a sequence number from a
 * counter shared by all instances. JQDummyRequest payloads get -1 instead of a number.
 * JQNumberedRequest payloads are told the number they were assigned.
 */
package com.brarovia.tad.tools.qml.declarative.transport;

import com.brarovia.tad.tools.qml.declarative.commands.JQCommand;
import com.brarovia.tad.tools.qml.declarative.connection.DeclarativePacket;
import com.brarovia.tad.tools.qml.declarative.datastructures.JQDummyRequest;
import com.brarovia.tad.tools.qml.declarative.datastructures.JQNumberedRequest;

import java.util.Collections;
import java.util.Map;

import org.eclipse.wst.jsdt.debug.transport.packet.Request;

public class DeclarativeRequest extends DeclarativePacket implements Request
{

	public static String TYPE = "request";
	/**
	 * Incremented under the class lock, so requests built concurrently get distinct numbers,
	 * starting at 1.
	 */
	private static int currentSequence = 0;
	private final int sequence;

	public DeclarativeRequest( JQCommand command )
	{

		this( command, null );
	}

	public DeclarativeRequest( JQCommand command, Object data )
	{

		this( command, data, false );
	}

	public DeclarativeRequest( JQCommand command, Object data, boolean isHandShake )
	{

		super( TYPE, command, data, isHandShake );
		// Dummy requests take no number, so a sequence of real, dummy, real requests is numbered
		// 1, -1, 2.
		this.sequence = ( data != null && data instanceof JQDummyRequest ) ? -1 : nextSequence();
		if( data != null && data instanceof JQNumberedRequest )
			( (JQNumberedRequest) data ).setRequestId( sequence );
	}

	private static synchronized int nextSequence()
	{

		return ++currentSequence;
	}

	public int getSequence()
	{

		return sequence;
	}

	@Override
	public Map<String, String> getArguments()
	{

		return Collections.emptyMap();
	}
}
