/*
 * Checks how V8 debugger requests are framed and numbered and how incoming V8 messages are
 * decoded. json unpacks a request packet layer by layer, asserting each header, so the request
 * tests need to compare only the JSON. message builds the other direction, the bytes an app sends
 * after the module name, which the decode test passes through JQUtil.deserialize and createPacket.
 */
package com.brarovia.tad.tools.qml.declarative.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brarovia.tad.tools.qml.declarative.connection.DeclarativePacket;
import com.brarovia.tad.tools.qml.declarative.datastructures.JQDeclarativeServerModules;
import com.brarovia.tad.tools.qml.declarative.datastructures.JQDummyRequest;
import com.brarovia.tad.tools.qml.declarative.datastructures.JQNumberedRequest;
import com.brarovia.tad.tools.qml.declarative.transport.DeclarativeEvent;
import com.brarovia.tad.tools.qml.declarative.transport.DeclarativeRequest;
import com.brarovia.tad.tools.qml.declarative.transport.DeclarativeRequestV8;
import com.brarovia.tad.tools.qml.declarative.transport.DeclarativeResponse;
import com.brarovia.tad.tools.qml.declarative.types.JQAsciiString;
import com.brarovia.tad.tools.qml.declarative.types.JQUTFString;
import com.brarovia.tad.tools.qml.declarative.util.JQUtil;

import java.nio.ByteBuffer;

import org.junit.Test;

public class JQCommandV8Test {

	/** Reads a framed V8 request and returns its JSON */
	private static String json(DeclarativePacket packet) {
		// Expected layout: a little-endian total length equal to the whole packet, the V8 debugger
		// module name, a length of the rest, the ASCII strings V8DEBUG and v8request, then the
		// JSON as a UTF string.
		ByteBuffer b = ByteBuffer.wrap(packet.getBytes());
		assertEquals(b.capacity(), Integer.reverseBytes(b.getInt()));
		assertEquals(JQDeclarativeServerModules.V8_DEBUGGER_MODULE, JQUTFString.build(b));
		// b.remaining() is evaluated before getInt, so it still counts the 4 bytes of this length
		// field; subtracting them makes the expected value the number of bytes after it.
		assertEquals(b.remaining() - 4, b.getInt());
		assertEquals("V8DEBUG", JQAsciiString.build(b).toString());
		assertEquals("v8request", JQAsciiString.build(b).toString());
		return JQUTFString.toString(b);
	}

	@Test
	public void requestsCarryTheirSequenceInTheJson() {
		DeclarativeRequestV8 r = new DeclarativeRequestV8(new JQCommandV8(JQCommandV8.Type.REQUEST, "evaluate"), "expression", "\"1+1\"", "frame", "0");
		// The sequence is fixed when the request is built and written as the first JSON member;
		// argument values go into the JSON as given, so the quoted "1+1" stays a string and "0"
		// becomes the number 0.
		assertEquals("{\"seq\": " + r.getSequence() + ",\"type\": \"request\",\"command\": \"evaluate\",\"arguments\": {\"expression\": \"1+1\",\"frame\": 0}}", json(r));

		r = new DeclarativeRequestV8(new JQCommandV8(JQCommandV8.Type.REQUEST, "version"));
		// With no argument pairs the arguments member is left out altogether.
		assertEquals("{\"seq\": " + r.getSequence() + ",\"type\": \"request\",\"command\": \"version\"}", json(r));
	}

	@Test
	public void dummyDataTakesNoNumberAndNumberedDataGetsIt() {
		JQCommand command = JQCommand.build(JQDeclarativeServerModules.PROFILER_MODULE, "start");
		// -1 is what a request reports when its data takes no sequence number.
		assertEquals(-1, new DeclarativeRequest(command, new JQDummyRequest() {}).getSequence());

		int[] id = new int[1];
		// The cast makes JQNumberedRequest the lambda's target, so the constructor can hand its
		// new sequence to setRequestId, which the lambda stores in id.
		DeclarativeRequest numbered = new DeclarativeRequest(command, (JQNumberedRequest) i -> id[0] = i);
		assertTrue(numbered.getSequence() > 0);
		assertEquals(numbered.getSequence(), id[0]);
	}

	/** A V8 message as the app sends it, after the module name */
	private static ByteBuffer message(String json) {
		byte[] data = JQUTFString.build(json).getBytes();
		ByteBuffer b = ByteBuffer.allocate(1024);
		// The leading int keeps room for the length of what follows it, written below once the
		// position is known.
		b.putInt(0).put(JQAsciiString.build("V8DEBUG").getBytes()).put(JQAsciiString.build("v8message").getBytes()).put(data);
		// Absolute put leaves the position unchanged, so flip still limits the buffer to
		// everything written; position minus 4 is the byte count after the length field.
		b.putInt(0, b.position() - 4);
		return b.flip();
	}

	@Test
	public void messagesDecodeToResponsesAndEvents() {
		// A response: request_seq 5 names the request it answers, while seq 9 is the message's own
		// number.
		ByteBuffer b = message("{\"seq\":9,\"request_seq\":5,\"type\":\"response\",\"command\":\"version\",\"success\":true}");
		DeclarativePacket p = JQUtil.deserialize(b, JQCommandV8.class).createPacket(b);
		assertTrue(p instanceof DeclarativeResponse);
		assertEquals(5, ((DeclarativeResponse) p).getRequestSequence());
		assertEquals("version", ((JQCommandV8) p.getJQCommand()).jsonCommand);

		// Type event decodes to DeclarativeEvent, and the event name lands in jsonCommand as a
		// response's command does.
		b = message("{\"seq\":10,\"type\":\"event\",\"event\":\"break\"}");
		p = JQUtil.deserialize(b, JQCommandV8.class).createPacket(b);
		assertTrue(p instanceof DeclarativeEvent);
		assertEquals("break", ((JQCommandV8) p.getJQCommand()).jsonCommand);
	}
}
