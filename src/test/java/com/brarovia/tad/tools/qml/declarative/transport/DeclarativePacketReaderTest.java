/*
 * Checks that DeclarativePacketReader splits a byte stream into packets whatever the read
 * boundaries are. chunks serves fixed byte arrays, one per read call, behind a
 * BufferedInputStream; frame prefixes a payload with its little-endian length, which counts the
 * 4-byte header too. The test expects readPacket to return each payload without its header and to
 * throw once the stream has ended.
 */
package com.brarovia.tad.tools.qml.declarative.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.brarovia.tad.tools.qml.declarative.connection.DeclarativePacket;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class DeclarativePacketReaderTest
{

	/** Hands out one chunk a read, as the socket does */
	private static BufferedInputStream chunks( byte[]... chunks )
	{

		Iterator<byte[]> it = Arrays.asList( chunks ).iterator();
		return new BufferedInputStream( new InputStream()
		{
			@Override
			public int read()
			{

				// Only the array form is served, which BufferedInputStream uses to fill its
				// buffer.
				throw new UnsupportedOperationException();
			}

			@Override
			public int read( byte[] b, int off, int len )
			{

				if( !it.hasNext() )
					return -1;
				byte[] c = it.next();
				// Copies the whole chunk, so it assumes len is at least the chunk's length, which
				// holds for these chunks of at most 804 bytes.
				System.arraycopy( c, 0, b, off, c.length );
				return c.length;
			}
		} );
	}

	private static byte[] frame( byte[] payload )
	{

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Length counts the header: 34 for the 30-byte first payload.
		out.writeBytes( DeclarativePacket.writeLEUint32( payload.length + 4 ) );
		out.writeBytes( payload );
		return out.toByteArray();
	}

	private static byte[] payload( int size, int seed )
	{

		byte[] p = new byte[size];
		// A byte pattern shifted by seed, so different packets' payloads differ.
		for( int i = 0; i < size; i++ )
			p[i] = (byte) ( i * 7 + seed );
		return p;
	}

	@Test
	public void twoPacketsInOneReadAndOneSplitOverReads() throws IOException
	{

		byte[] first = payload( 30, 1 ), second = payload( 12, 2 ), third = payload( 1500, 3 );
		ByteArrayOutputStream both = new ByteArrayOutputStream();
		both.writeBytes( frame( first ) );
		both.writeBytes( frame( second ) );
		byte[] framedThird = frame( third );
		// the third packet is split inside its header and again inside its data
		List<byte[]> reads = List.of( both.toByteArray(), Arrays.copyOf( framedThird, 2 ), Arrays.copyOfRange( framedThird, 2, 700 ),
				Arrays.copyOfRange( framedThird, 700, framedThird.length ) );
		// Reads: 50 bytes holding the 34- and 16-byte frames, then 2 bytes of the third header,
		// bytes 2 to 700, and the last 804 of its 1504.
		DeclarativePacketReader reader = new DeclarativePacketReader( chunks( reads.toArray( new byte[0][] ) ) );

		assertArrayEquals( first, reader.readPacket() );
		assertArrayEquals( second, reader.readPacket() );
		assertArrayEquals( third, reader.readPacket() );
		try
		{
			// A fourth read finds the stream ended and must throw IOException rather than return.
			reader.readPacket();
			fail( "the stream has ended" );
		}
		catch( IOException expected )
		{
		}
	}
}
