/*
 * Encodes and decodes an ASCII string as a 4-byte big-endian length followed by one byte per char;
 * encoding writes -1 for null or empty, and decoding -1 gives a null value.
 */
package com.brarovia.tad.tools.qml.declarative.types;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/** Represents a length-prefixed ASCII QML string
 */
public final class JQAsciiString extends JQAbstractString {
	public static JQAsciiString NULL = build(EMPTY_VALUE);

	protected JQAsciiString(String value) {
		super(value);
	}

	public byte[] getBytes() {
		ByteBuffer buffer = ByteBuffer.allocate(4 + ( ( (value == null) || (value.length() == 0) )? 0 : value.length() ) ); //4 because of the message length
		// Null and empty both write -1 with no payload, while "ab" gives 00 00 00 02 61 62.
		buffer.putInt( (value == null) || (value.length() == 0)? -1 : value.length());
		if (value != null) {
			for (int i=0; i<value.length(); i++) {
				// The cast keeps only the low 8 bits of each char.
				buffer.put((byte)value.charAt(i));
			}
		}
		return buffer.array();
	}

	public static JQAsciiString build(String value) {
		return new JQAsciiString(value);
	}
	
	public static JQAsciiString build(ByteBuffer buffer) {
		int lenght = JQUInt32.build(buffer).intValue();
		if (lenght == -1) {
			return new JQAsciiString(null);		
		}
		
		// Any other negative length, or one longer than the bytes left, is rejected before
		// reading.
		if ( (lenght < 0) || (lenght > buffer.remaining()) ) {
			throw new BufferUnderflowException();
		}
		
		byte[] dst = new byte[lenght];
		buffer.get(dst, 0, lenght);
		
		return new JQAsciiString(new String(dst).intern());
	}
	
	public boolean isNull() {
		// NULL wraps the empty string, so an empty value also counts as null, matching how
		// getBytes encodes it.
		return ( (value == null) || equals(NULL) );
	}
}
