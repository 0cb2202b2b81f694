/*
 * Builds requests whose payload is the given string array, or null when no strings are given; a
 * sequence number is assigned in both cases.
 */
package com.brarovia.tad.tools.qml.declarative.transport;

import com.brarovia.tad.tools.qml.declarative.commands.JQCommand;

public final class DeclarativeRequestV8 extends DeclarativeRequest
{

	public DeclarativeRequestV8( JQCommand command, String... data )
	{

		super( command, data );
	}

	public DeclarativeRequestV8( JQCommand command )
	{

		super( command, null );
	}
}
