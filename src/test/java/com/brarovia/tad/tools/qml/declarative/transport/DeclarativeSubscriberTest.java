/*
 * Feeds a DeclarativeSubscriber for the debug launch type control packets and one V8 message
 * directly through processPacket, without any socket. control builds an unframed control packet:
 * the DECLARATIVE_CLIENT name, an operation code, for operation 0 one extra int, then the service
 * count and names. The test follows how announcing services activates matching subscribers and
 * sets the state, how a V8 message is routed, and how later announcements drop subscribers, then
 * checks all property-change events in order.
 */
package com.brarovia.tad.tools.qml.declarative.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brarovia.tad.tools.qml.declarative.TestRegistry;
import com.brarovia.tad.tools.qml.declarative.connection.DeclarativePacket;
import com.brarovia.tad.tools.qml.declarative.connection.DeclarativeSessionManager.DeclarativeSession.State;
import com.brarovia.tad.tools.qml.declarative.datastructures.JQDeclarativeServerModules;
import com.brarovia.tad.tools.qml.declarative.types.JQAsciiString;
import com.brarovia.tad.tools.qml.declarative.types.JQUTFString;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.eclipse.wst.jsdt.debug.transport.DebugSession;
import org.junit.BeforeClass;
import org.junit.Test;

public class DeclarativeSubscriberTest
{

	private static final JQUTFString V8 = JQDeclarativeServerModules.V8_DEBUGGER_MODULE;
	private static final JQUTFString JS = JQDeclarativeServerModules.DEBUGGER_MODULE;

	@BeforeClass
	public static void registry() throws Exception
	{

		TestRegistry.install();
	}

	/** A control packet of the app, without its length header */
	private static byte[] control( int op, String... services )
	{

		ByteBuffer b = ByteBuffer.allocate( 1024 );
		b.put( DeclarativePacket.DECLARATIVE_CLIENT.getBytes() ).putInt( op );
		// Only operation 0 carries this extra int, written as 1, ahead of the service count.
		if( op == 0 )
			b.putInt( 1 );
		b.putInt( services.length );
		for( String s : services )
			b.put( JQUTFString.build( s ).getBytes() );
		// Trims to what was written; no length header, since processPacket takes unframed packet
		// data.
		return Arrays.copyOf( b.array(), b.position() );
	}

	@Test
	public void controlPacketsActivateAndDropTheLaunchTypesSubscribers() throws Exception
	{

		DeclarativeSubscriber s = new DeclarativeSubscriber( "debug" );
		s.open();
		// open loads the debug subscribers from the registry: both debug services, not
		// CanvasFrameRate.
		assertEquals( Set.of( V8, JS ), Set.of( s.getSubscribersNames() ) );
		s.setDebugSession( new DebugSession( null ) );
		List<String> events = new ArrayList<String>();
		// Falls back to the old value when the new one is null, so every recorded event still
		// names its service.
		s.addPropertyChangeListener( e -> events.add( e.getPropertyName() + " " + ( e.getNewValue() != null ? e.getNewValue() : e.getOldValue() ) ) );
		TestRegistry.TestSubscriber v8 = (TestRegistry.TestSubscriber) s.getSubscriberService( V8 );

		// Announcing all three activates V8Debugger and JSDebugger, only adds CanvasFrameRate,
		// returns no packet and sets V4.
		assertNull( s.processPacket( control( 0, "V8Debugger", "JSDebugger", "CanvasFrameRate" ) ) );
		assertEquals( "activated", v8.events.poll() );
		assertEquals( State.V4, s.getState() );

		// a V8 message is routed to the V8Debugger subscriber
		ByteBuffer b = ByteBuffer.allocate( 1024 );
		// Module name, a length int left 0 here, then the V8DEBUG and v8message strings ahead of
		// the JSON.
		b.put( V8.getBytes() ).putInt( 0 ).put( JQAsciiString.build( "V8DEBUG" ).getBytes() ).put( JQAsciiString.build( "v8message" ).getBytes() );
		b.put( JQUTFString.build( "{\"request_seq\":4,\"type\":\"response\",\"command\":\"version\"}" ).getBytes() );
		DeclarativePacket p = s.processPacket( Arrays.copyOf( b.array(), b.position() ) );
		assertTrue( p instanceof DeclarativeResponse );
		// processPacket returns the same packet the V8 subscriber produced and recorded.
		assertEquals( p, v8.received.poll() );

		// Leaving V8Debugger out deactivates and removes its subscriber and drops the state to
		// QTScript while JSDebugger remains.
		s.processPacket( control( 1, "JSDebugger", "CanvasFrameRate" ) );
		assertEquals( "deactivated", v8.events.poll() );
		assertNull( s.getSubscriberService( V8 ) );
		assertEquals( State.QTScript, s.getState() );

		// An empty list drops JSDebugger too and leaves the state UNKNOWN.
		s.processPacket( control( 1 ) );
		assertEquals( State.UNKNOWN, s.getState() );
		// CanvasFrameRate is added but is never activated or removed in this sequence.
		assertEquals( List.of( "subscriber_added V8Debugger", "subscriber_activated V8Debugger", "subscriber_added JSDebugger",
				"subscriber_activated JSDebugger", "subscriber_added CanvasFrameRate", "subscriber_deactivated V8Debugger",
				"subscriber_removed V8Debugger", "subscriber_deactivated JSDebugger", "subscriber_removed JSDebugger" ), events );
	}
}
