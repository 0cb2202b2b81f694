/*
 * Round-trips structures through JQUtil.serialize and deserialize, checking that reading consumes
 * exactly the bytes present and writing reproduces them. One test uses the
 * JQDeclarativeServerModules hello with and without its optional module versions; the other
 * hand-builds bytes for a structure holding one field of each kind JQUtil handles, reads them, and
 * writes them back byte for byte.
 */
package com.brarovia.tad.tools.qml.declarative.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brarovia.tad.tools.qml.declarative.annotation.JQOptional;
import com.brarovia.tad.tools.qml.declarative.annotation.JQType;
import com.brarovia.tad.tools.qml.declarative.datastructures.JQDeclarativeServerModules;
import com.brarovia.tad.tools.qml.declarative.types.JQAsciiString;
import com.brarovia.tad.tools.qml.declarative.types.JQBool;
import com.brarovia.tad.tools.qml.declarative.types.JQUInt32;
import com.brarovia.tad.tools.qml.declarative.types.JQUInt64;
import com.brarovia.tad.tools.qml.declarative.types.JQUTFString;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class JQUtilTest {

	/** A structure with each kind of field JQUtil handles */
	public static class Everything {
		@JQType(elementType = JQAsciiString.class)
		public JQAsciiString name;
		@JQType(elementType = JQUInt64.class)
		public JQUInt64 time;
		@JQType(elementType = JQBool.class)
		public JQBool flag;
		@JQType(elementType = JQUTFString.class)
		public Set<JQUTFString> tags;
		@JQType(elementType = JQUTFString.class)
		public Map<JQUTFString, JQUTFString> properties;
		@JQType(elementType = JQUInt32.class)
		@JQOptional
		public JQUInt32 extra;

		public Everything() {
		}
	}

	/**
	 * Writes into a 1024-byte buffer and keeps only the written part.
	 */
	private static byte[] serialize(Object o) {
		ByteBuffer bb = ByteBuffer.allocate(1024);
		JQUtil.serialize(bb, o, o.getClass());
		return Arrays.copyOf(bb.array(), bb.position());
	}

	@Test
	public void helloRoundTripWithAndWithoutModuleVersions() {
		JQDeclarativeServerModules hello = JQDeclarativeServerModules.build(new JQUTFString[] {
				JQDeclarativeServerModules.V8_DEBUGGER_MODULE, JQDeclarativeServerModules.PROFILER_MODULE });

		// Without moduleVersions nothing optional is written, so reading the bytes back leaves it
		// null.
		JQDeclarativeServerModules read = JQDeclarativeServerModules.build(ByteBuffer.wrap(serialize(hello)));
		// Type 0 and protocol version 1 come from build itself, not from the caller.
		assertEquals(0, read.type.intValue());
		assertEquals(1, read.protocolversion.intValue());
		assertEquals(hello.modules, read.modules);
		assertNull(read.moduleVersions);

		// Two versions, one per module, are written after the modules and read back as 2 entries.
		hello.moduleVersions = Arrays.asList(JQUInt32.build(3), JQUInt32.build(7));
		read = JQDeclarativeServerModules.build(ByteBuffer.wrap(serialize(hello)));
		assertEquals(hello.modules, read.modules);
		assertEquals(2, read.moduleVersions.size());
		assertEquals(7, read.moduleVersions.get(1).intValue());
	}

	@Test
	public void structureOfEveryKindReadsAndWritesTheSameBytes() {
		ByteBuffer bb = ByteBuffer.allocate(1024);
		// In field order: ASCII name, 8-byte time, 1-byte bool, a count of 1 and one tag, then a
		// count of 2 followed by one key and one value for the map's single entry.
		bb.put(JQAsciiString.build("abc").getBytes()).putLong(1234567890123L).put((byte) 1);
		bb.putInt(1).put(JQUTFString.build("tag").getBytes());
		bb.putInt(2).put(JQUTFString.build("key").getBytes()).put(JQUTFString.build("value").getBytes());
		byte[] required = Arrays.copyOf(bb.array(), bb.position());

		ByteBuffer in = ByteBuffer.wrap(required);
		Everything e = JQUtil.deserialize(in, Everything.class);
		// Nothing is left over, so reading stopped without the optional extra.
		assertEquals(0, in.remaining());
		assertEquals("abc", e.name.toString());
		assertEquals(JQUTFString.build("value"), e.properties.get(JQUTFString.build("key")));
		assertNull(e.extra);
		// Writing back with extra null leaves it out and gives the same bytes.
		assertArrayEquals(required, serialize(e));

		// Four more bytes, 0 0 0 9, supply the optional JQUInt32, read back as 9.
		byte[] withOptional = Arrays.copyOf(required, required.length + 4);
		withOptional[withOptional.length - 1] = 9;
		e = JQUtil.deserialize(ByteBuffer.wrap(withOptional), Everything.class);
		assertEquals(9, e.extra.intValue());
		// Unmodifiable views make serialization fail if it tried to change the collections, so a
		// match shows it only reads them.
		e.tags = Collections.unmodifiableSet(e.tags);
		e.properties = Collections.unmodifiableMap(e.properties);
		assertArrayEquals(withOptional, serialize(e));
	}
}
