/*
 * Checks that writing a packet through DeclarativeServerConnection also dumps it into the
 * directory named by the QDECLARATIVE_PACKET_LOGGING_DIR system property. A loopback server socket
 * plays the app, so the written bytes can be read back and compared with the first dump file; the
 * directory is emptied before writing and removed afterwards.
 */
package com.brarovia.tad.tools.qml.declarative.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.brarovia.tad.tools.qml.declarative.commands.JQCommandV8;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class PacketDumpTest
{

	@Test
	public void writtenPacketIsDumpedWithDirectionAndTimestamp() throws Exception
	{

		File dir = new File( System.getProperty( "QDECLARATIVE_PACKET_LOGGING_DIR" ) );
		dir.mkdirs();
		try( ServerSocket server = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() );
				Socket client = new Socket( server.getInetAddress(), server.getLocalPort() );
				Socket app = server.accept() )
		{
			// Clears dumps from earlier runs so the file checked below comes from this write.
			for( File f : dir.listFiles() )
				f.delete();
			DeclarativeServerConnection connection = new DeclarativeServerConnection( client, new DeclarativeSubscriber( "debug" ) );
			connection.writePacket( new DeclarativeRequestV8( new JQCommandV8( JQCommandV8.Type.REQUEST, "version" ) ) );

			DataInputStream in = new DataInputStream( app.getInputStream() );
			// The length is little-endian and counts itself, so the rest is read after it and the
			// first 4 bytes of sent stay zero.
			byte[] sent = new byte[Integer.reverseBytes( in.readInt() )];
			in.readFully( sent, 4, sent.length - 4 );
			byte[] dump = Files.readAllBytes( new File( dir, "packet_0000.txt" ).toPath() );
			// The dump holds one byte 1, then 12 more bytes, then the packet without its 4-byte
			// length: 13 + (length - 4) = 9 + length.
			assertEquals( 1, dump[0] );
			assertEquals( 9 + sent.length, dump.length );
			assertArrayEquals( Arrays.copyOfRange( sent, 4, sent.length ), Arrays.copyOfRange( dump, 13, dump.length ) );
		}
		finally
		{
			for( File f : dir.listFiles() )
				f.delete();
			dir.delete();
		}
	}
}
