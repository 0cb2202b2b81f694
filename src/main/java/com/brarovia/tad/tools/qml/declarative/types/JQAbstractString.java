/*
 * Wraps an interned, possibly null String as a CharSequence and leaves the byte encoding to
 * subclasses through getBytes; a null value has length 0 and hashes like the empty string.
 */
package com.brarovia.tad.tools.qml.declarative.types;

import com.brarovia.tad.tools.qml.declarative.util.JQUtil;

import java.nio.ByteBuffer;

/** Abstract class which contains common implementation for Ascii and UTF8 QML string implementations 
 */
public abstract class JQAbstractString implements CharSequence {
	protected static final String EMPTY_VALUE = new String().intern();
	protected static final byte[] NULL_BYTES = ByteBuffer.allocate(4).putInt(-1).array(); //length -1 marks a null string, no payload follows

	protected final String value;

	protected JQAbstractString(String value) {
		this.value = (value != null) ? value.intern() : value;
	}

	public int length() {
		return (value != null) ? value.length() : 0;
	}
	
	public char charAt(int index) {
		return (value != null) ? value.charAt(index) : null;
	}
	
	public CharSequence subSequence(int start, int end) {
		return (value != null) ? value.subSequence(start, end) : null;
	}
	
	public String toString() {
		return value;
	}

	public boolean equals(Object obj) {
		// Compares exact runtime classes, so two different subclasses holding the same text are
		// never equal.
		return ( (obj != null) && (obj.getClass() == getClass()) ) ? JQUtil.equals(value, ((JQAbstractString)obj).value) : false;
	}

	public int hashCode() {
		// Null takes the empty string's hash, so null and empty values land in the same bucket.
		return (value != null) ? value.hashCode() : EMPTY_VALUE.hashCode();
	}

	public abstract byte[] getBytes();
}
