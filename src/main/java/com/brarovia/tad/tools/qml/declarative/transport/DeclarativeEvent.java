/*
 * A packet whose type is the string held in TYPE, carrying a command and its decoded data.
 */
package com.brarovia.tad.tools.qml.declarative.transport;

import com.brarovia.tad.tools.qml.declarative.commands.JQCommand;
import com.brarovia.tad.tools.qml.declarative.connection.DeclarativePacket;

public class DeclarativeEvent extends DeclarativePacket
{

	public static String TYPE = "event";

	public DeclarativeEvent( JQCommand command, Object data )
	{

		super( TYPE, command, data );
	}
}
