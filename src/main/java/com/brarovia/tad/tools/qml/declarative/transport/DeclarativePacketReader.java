package com.brarovia.tad.tools.qml.declarative.transport;

import com.brarovia.tad.tools.qml.declarative.connection.DeclarativePacket;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads packets of QML shell
 */
public class DeclarativePacketReader
{

	/**
	 * Parser state for the packet in progress; reset() clears it after each packet is handed out.
	 */
	private boolean haveHeader = false;
	private boolean ready = false;
	private int packetLenght;
	private final ByteArrayOutputStream baos;
	private BufferedInputStream is;
	private final byte[] pushBackCache;
	private final ByteBuffer pushBackBuffer;
	private byte[] unreadPacket;

	/**
	 * Constructs new packet reader instance
	 * 
	 * @param is
	 *            - stream to read packets from
	 */
	public DeclarativePacketReader( BufferedInputStream is )
	{

		this.is = is;
		// The remainder put back after a packet never exceeds 1024 bytes, the size of each read
		// chunk, so 4096 leaves room.
		pushBackCache = new byte[4096];
		baos = new ByteArrayOutputStream( 1024 );
		pushBackBuffer = ByteBuffer.wrap( pushBackCache );
	}

	/**
	 * Reads next packet. Reading is blocking.
	 * 
	 * @return next packet data
	 * @throws IOException
	 *             if some input/output operation could not be finished or the stream has ended
	 */
	byte[] readPacket() throws IOException
	{

		// A packet handed back through unreadPacket() is returned before any stream or push-back
		// bytes are looked at.
		if( unreadPacket != null )
		{
			byte[] ret = unreadPacket;
			unreadPacket = null;
			return ret;
		}
		byte[] data = new byte[1024];
		int readOut = 0;
		// Position is the count of bytes left over from the previous call; those are parsed before
		// the stream is read again.
		int position = pushBackBuffer.position();
		int consumed;
		do
		{
			if( position <= 0 )
			{
				if( ( readOut = is.read( data, 0, 1024 ) ) == -1 )
					throw new IOException( "There were problem reading next packet" );
			}
			/*
			 * previous reminder of last packet in the pushback buffer
			 */
			if( position > 0 )
			{
				readOut = position;
				pushBackBuffer.rewind();
				pushBackBuffer.get( data, 0, position );
				// Rewinding here puts the remainder written after the loop at index 0, so position
				// again equals its length.
				pushBackBuffer.rewind(); // mark for reuse
				position = 0;
			}
			// A pass that leaves the packet unfinished consumes all readOut bytes, so only the
			// final pass can leave a remainder.
			consumed = readData( data, readOut );
		}
		while( !isReady() );
		/*
		 * if we consume part of read data we put it back into push back buffer
		 */
		if( readOut - consumed != 0 )
			pushBackBuffer.put( data, consumed, readOut - consumed );
		byte[] ret = getData();
		reset();
		return ret;
	}

	/**
	 * Unread last packet. Use this method in case there are another service packet is read in the middle of requested packet. After that next {@link #readPacket()} call will return
	 * unread packet
	 * 
	 * @param unreadPacket
	 *            - second read packet
	 */
	void unreadPacket( byte[] unreadPacket )
	{

		if( this.unreadPacket != null )
			throw new IllegalStateException( "Unread packet buffer contains alrady packet" );
		this.unreadPacket = unreadPacket;
	}

	/**
	 * @param data
	 *            - raw data
	 * @param available
	 *            - available data
	 * @return consumed from data amount
	 */
	private int readData( byte[] data, int available )
	{

		int consumed = 0;
		/*
		 * processing packet header
		 */
		if( haveHeader == false )
		{
			int size = baos.size();
			// Takes only the bytes still missing from the header, e.g. with 2 header bytes
			// buffered it takes HEADER_LENGTH - 2.
			int toWrite = ( size + available ) >= DeclarativePacket.HEADER_LENGTH ? DeclarativePacket.HEADER_LENGTH - size : available;
			baos.write( data, 0, toWrite );
			consumed += toWrite;
			if( baos.size() < DeclarativePacket.HEADER_LENGTH )
				return consumed;
			// Always true here, since the header write above is capped at HEADER_LENGTH.
			haveHeader = ( baos.size() == DeclarativePacket.HEADER_LENGTH );
			packetLenght = readLEUint32( baos.toByteArray(), 0 );
		}
		/*
		 * processing actual packet
		 */
		if( available - consumed > 0 && ready == false )
		{
			int size = baos.size();
			// The length field counts the header too, because the buffer already holds the header
			// and ready compares the total size.
			int toWrite = ( size + available - consumed ) >= packetLenght ? packetLenght - size : available - consumed;
			baos.write( data, consumed, toWrite );
			ready = ( baos.size() == packetLenght );
			consumed += toWrite;
		}
		return consumed;
	}

	/**
	 * Reset reader
	 */
	private void reset()
	{

		haveHeader = false;
		ready = false;
		packetLenght = -1;
		baos.reset();
	}

	/**
	 * @return true if packet is received, false otherwise
	 */
	public boolean isReady()
	{

		return ready;
	}

	/**
	 * @return packet's data or null if current packet is not ready
	 */
	public byte[] getData()
	{

		if( ready == false )
			return null;
		// Returned data leaves out the header.
		byte[] data = new byte[baos.size() - DeclarativePacket.HEADER_LENGTH];
		System.arraycopy( baos.toByteArray(), DeclarativePacket.HEADER_LENGTH, data, 0, data.length );
		return data;
	}

	/**
	 * Read 32bit integer out of byte array by given offset
	 * 
	 * @param data
	 *            - source data buffer
	 * @param offset
	 *            - offset on data buffer
	 * @return readed integer
	 */
	private static int readLEUint32( byte[] data, int offset )
	{

		// Little-endian; the top byte is masked with 0x7F so the result is never negative. Bytes
		// 10 00 00 00 give 16.
		return ( data[offset + 3] << 24 & 0x7F000000 ) + ( data[offset + 2] << 16 & 0xFF0000 ) + ( data[offset + 1] << 8 & 0xFF00 ) + ( data[offset] & 0xFF );
	}
}
