package com.brarovia.tad.tools.qml.declarative.transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.eclipse.wst.jsdt.debug.transport.Connection;
import org.eclipse.wst.jsdt.debug.transport.TransportService;

/**
 * Opens connections to a declarative debug server
 */
public class DeclarativeTransportService implements TransportService
{

	private final DeclarativeSubscriber subscriber;

	public DeclarativeTransportService( DeclarativeSubscriber subscriber )
	{

		this.subscriber = subscriber;
	}

	/**
	 * Connects to "host:port" and does the handshake
	 * 
	 * @throws IOException
	 *             when the connection can not be made or the server does not answer the handshake
	 */
	@Override
	public Connection attach( String address, long attachTimeout, long handshakeTimeout ) throws IOException
	{

		int colon = address.lastIndexOf( ':' );
		Socket socket = new Socket();
		try
		{
			socket.connect( new InetSocketAddress( address.substring( 0, colon ), Integer.parseInt( address.substring( colon + 1 ) ) ), (int) attachTimeout );
			socket.setSoTimeout( (int) handshakeTimeout );
			DeclarativeServerConnection connection = new DeclarativeServerConnection( socket, subscriber );
			if( connection.initiateAttachHandshake() == false )
				throw new IOException( "The server did not answer the handshake" );
			socket.setSoTimeout( 0 );
			return connection;
		}
		catch( IOException e )
		{
			socket.close();
			throw e;
		}
	}
}
