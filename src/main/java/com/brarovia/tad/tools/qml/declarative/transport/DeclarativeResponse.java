/*
 * Wraps a command and payload as a packet of type "response" that carries the sequence of the
 * request it answers, or -1 when none is given. It always reports success and running, and it
 * always returns an empty body.
 */
package com.brarovia.tad.tools.qml.declarative.transport;

import com.brarovia.tad.tools.qml.declarative.commands.JQCommand;
import com.brarovia.tad.tools.qml.declarative.connection.DeclarativePacket;

import java.util.Collections;
import java.util.Map;

import org.eclipse.wst.jsdt.debug.transport.packet.Response;

public class DeclarativeResponse extends DeclarativePacket implements Response
{

	public static String TYPE = "response";
	private final int sequence;

	public DeclarativeResponse( JQCommand command, Object data )
	{

		this( -1, command, data );
	}

	public DeclarativeResponse( int sequence, JQCommand command, Object data )
	{

		this( sequence, command, data, false );
	}

	public DeclarativeResponse( int sequence, JQCommand command, Object data, boolean isHandshake )
	{

		super( TYPE, command, data, isHandshake );
		this.sequence = sequence;
	}

	/**
	 * Package-private; builds a response with no command and sequence -1.
	 */
	DeclarativeResponse( Object data )
	{

		super( TYPE, null, data );
		this.sequence = -1;
	}

	/**
	 * Holds the value that pairs with DeclarativeRequest.getSequence on the request being
	 * answered.
	 */
	public int getRequestSequence()
	{

		return sequence;
	}

	@Override
	public Map<String, String> getBody()
	{

		return Collections.emptyMap();
	}

	@Override
	public boolean isSuccess()
	{

		return true;
	}

	@Override
	public boolean isRunning()
	{

		return true;
	}
}
