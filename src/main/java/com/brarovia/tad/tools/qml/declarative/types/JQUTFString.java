/*
 * Reads and writes a string as a four-byte length followed by that many UTF-8 bytes, with a length
 * of -1 standing for a null string.
 */
package com.brarovia.tad.tools.qml.declarative.types;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

/** Represents a length-prefixed UTF-8 QML string
 */
public final class JQUTFString extends JQAbstractString {
	/**
	 * The shared instance that build(ByteBuffer) returns when the length read is -1.
	 */
	public static final JQUTFString NULL = build(EMPTY_VALUE);

	protected JQUTFString(String value) {
		super(value);
	}

	public byte[] getBytes() {
		return getBytes(value);
	}

	public static JQUTFString build(String value) {
		return new JQUTFString(value);
	}
	
	public static JQUTFString build(ByteBuffer buffer) {
		String value = toString(buffer);
		return (value != null) ? new JQUTFString(value) : NULL;
	}
	
	public boolean isNull() {
		return ( (value == null) || equals(NULL) );
	}

	public static String toString(ByteBuffer buffer) {
		int lenght = JQUInt32.build(buffer).intValue();
		if (lenght == -1) {
			return null;		
		}
		
		Charset utf8cs = Charset.forName("UTF-8");
		//JQUInt32.build(buffer) has already moved the buffer past the length; decode only this string's bytes
		int count = Math.max(0, Math.min(lenght, buffer.remaining()));
		// The slice shares content with the buffer, so moving buffer past count bytes leaves the
		// next field ready to read.
		ByteBuffer data = buffer.slice();
		data.limit(count);
		buffer.position(buffer.position() + count);
		CharBuffer result = utf8cs.decode(data);
		return result.toString();
	}
	
	public static byte[] getBytes(String value) {
		
		
		if (value != null) {
			Charset utf8cs = Charset.forName("UTF-8");
			byte[] data = value.getBytes(utf8cs);
			// For example, "ab" gives 6 bytes: the length 2 as four big-endian bytes, then 0x61
			// and 0x62.
			ByteBuffer buffer = ByteBuffer.allocate(4 + data.length); //4 because of the message length
			buffer.putInt(data.length);
			if (data.length > 0) {
				buffer.put(data);
			}
			return buffer.array();
		}		
		
		return NULL_BYTES;
	}
}
