/*
 * Holds a long: build reads eight bytes in the given buffer's order and advances it; toBytes
 * writes eight big-endian bytes.
 */
package com.brarovia.tad.tools.qml.declarative.types;

import java.nio.ByteBuffer;

/** Represents a big-endian 64-bit QML integer
 */
public final class JQUInt64 {
	private final long value;

	private JQUInt64(long value) {
		this.value = value;
	}

	public static JQUInt64 build(ByteBuffer buffer) {
		return new JQUInt64(buffer.getLong());
	}

	public byte[] toBytes() {
		return ByteBuffer.allocate(8).putLong(value).array();
	}
}
