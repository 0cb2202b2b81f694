package com.brarovia.tad.tools.qml.declarative.transport;

import com.brarovia.tad.tools.qml.declarative.connection.DeclarativePacket;
import com.brarovia.tad.tools.qml.declarative.datastructures.JQDeclarativeServerModules;
import com.brarovia.tad.tools.qml.declarative.types.JQUTFString;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.eclipse.wst.jsdt.debug.transport.Connection;
import org.eclipse.wst.jsdt.debug.transport.packet.Packet;

/**
 * Implementation of server connection
 */
public class DeclarativeServerConnection implements Connection
{

	private static final String packetLoggingDir = System.getProperty( "QDECLARATIVE_PACKET_LOGGING_DIR" );

	private final Socket socket;
	private final BufferedInputStream bis;
	private final BufferedOutputStream bos;
	private final DeclarativePacketReader packetReader;
	private final DeclarativeSubscriber subscriber;

	/**
	 * Creates new instance of server-side connection
	 * 
	 * @param socket
	 *            - socket of connection
	 * @param subscriber
	 *            - subscriber that processes incoming packets
	 * @throws IOException
	 *             when stream access operations could not be done
	 */
	public DeclarativeServerConnection( Socket socket, DeclarativeSubscriber subscriber ) throws IOException
	{

		if( socket == null )
			throw new IllegalArgumentException( "You cannot create a new DeclarativeServerConnection on a null Socket" );
		this.socket = socket;
		this.subscriber = subscriber;
		this.bos = new BufferedOutputStream( this.socket.getOutputStream() );
		this.bis = new BufferedInputStream( this.socket.getInputStream() );
		this.packetReader = new DeclarativePacketReader( bis );
	}

	@Override
	public void writePacket( Packet packet ) throws IOException
	{

		byte[] data = ( (DeclarativePacket) packet ).getBytes();
		dumpPacketData( data, data.length, true );
		this.bos.write( data );
		this.bos.flush();
	}

	@Override
	public Packet readPacket() throws IOException
	{

		if( isOpen() == false )
			throw new IOException( "Failed to read more packets: the socket is closed" );
		byte[] data = packetReader.readPacket();
		dumpPacketData( data, data.length, false );
		return subscriber.processPacket( data );
	}

	/**
	 * Unread packet
	 * 
	 * @param packetData
	 *            - data of packet
	 */
	private void unreadPacket( byte[] packetData )
	{

		packetReader.unreadPacket( packetData );
	}

	@Override
	public boolean isOpen()
	{

		return socket.isClosed() == false;
	}

	public void close() throws IOException
	{

		subscriber.close();
		socket.close();
	}

	/**
	 * Subscribes the known services and waits for the control packet of the server
	 * 
	 * @return true if the server answered, false on timeout
	 * @throws IOException
	 */
	boolean initiateAttachHandshake() throws IOException
	{

		subscriber.open();

		JQUTFString[] subscribers = subscriber.getSubscribersNames();
		if( subscribers.length == 0 )
			throw new IOException( "No QDeclarativeServer services to subscribe are specified" );

		DeclarativePacket request = new DeclarativeRequest( null, JQDeclarativeServerModules.build( subscribers ), true );
		writePacket( request );
		long timeout = 10000;
		do
		{
			byte[] data = packetReader.readPacket();
			ByteBuffer buffer = ByteBuffer.wrap( data );
			buffer.order( ByteOrder.BIG_ENDIAN );
			JQUTFString assignedModule = JQUTFString.build( buffer );
			if( DeclarativePacket.DECLARATIVE_CLIENT.equals( assignedModule ) )
			{
				unreadPacket( data );
				return true;
			}
			timeout -= 100;
			try
			{
				Thread.sleep( 100 );
			}
			catch( InterruptedException ee )
			{

				//Do nothing
			}
		}
		while( timeout > 0 );
		return false;
	}

	/**
	 * Dumps packet data to file, if packet dumping is enabled via system property "QDECLARATIVE_PACKET_LOGGING_DIR"
	 * 
	 * @param data
	 * @param size
	 * @param isOutgoing
	 */
	public static void dumpPacketData( byte[] data, int size, boolean isOutgoing )
	{

		// Disable dumping, if dump path is not specified
		if( packetLoggingDir == null || packetLoggingDir.isEmpty() )
			return;

		File dir = new File( packetLoggingDir );
		if( dir.exists() == false )
			return;

		String filename;
		synchronized( DeclarativeServerConnection.class )
		{
			long timestamp = System.nanoTime();
			int i = 0;
			while( true )
			{
				filename = String.format( "packet_%04d.txt", i ); //$NON-NLS-1$
				File f = new File( dir, filename );
				if( f.exists() == false )
				{
					try
					{
						FileOutputStream fos = new FileOutputStream( f );
						fos.write( isOutgoing ? 1 : 0 );
						byte[] timestampBytes = ByteBuffer.allocate( 8 ).putLong( timestamp ).array();
						fos.write( timestampBytes );
						fos.write( data, 0, size );
						fos.close();
					}
					catch( IOException e )
					{
						//Do nothing
					}
					return;
				}
				i++;
			}
		}
	}

}
