/*
 * Reads a boolean from one byte, where any nonzero byte is true, and writes true back as 1 and
 * false as 0.
 */
package com.brarovia.tad.tools.qml.declarative.types;

import java.nio.ByteBuffer;

/** Represents a one-byte QML boolean
 */
public final class JQBool {
	private final boolean value;

	private JQBool(boolean value) {
		this.value = value;
	}

	public static JQBool build(ByteBuffer buffer) {
		return new JQBool(buffer.get() != 0);
	}

	public byte[] toBytes() {
		return new byte[] { (byte) (value ? 1 : 0) };
	}
}
