/*
 * Holds an int: build(ByteBuffer) reads four bytes in that buffer's order and advances it, while
 * toBytes always writes four big-endian bytes.
 */
package com.brarovia.tad.tools.qml.declarative.types;

import java.nio.ByteBuffer;

/** Represents a big-endian 32-bit QML integer
 */
public final class JQUInt32 {
	private final int value;

	private JQUInt32(int value) {
		this.value = value;
	}

	public static JQUInt32 build(int value) {
		return new JQUInt32(value);
	}

	public static JQUInt32 build(ByteBuffer buffer) {
		return new JQUInt32(buffer.getInt());
	}

	public int intValue() {
		return value;
	}

	public byte[] toBytes() {
		return ByteBuffer.allocate(4).putInt(value).array();
	}
}
