/*
 * Drives whole sessions made by DeclarativeSessionManager.createDeclarativeSession against a
 * QtAppStandIn served on a loopback ServerSocket with a free port. Each test creates the session,
 * attaches a property-change listener, and only then starts the app thread. Listener events become
 * "name value" strings on a queue; await and awaitV4 block with timeouts until the expected events
 * or the V4 state arrive, failing the test otherwise. Sessions are disposed and apps closed in
 * finally blocks so a failed assertion does not leave the app running for the next test.
 */
package com.brarovia.tad.tools.qml.declarative.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brarovia.tad.tools.qml.declarative.TestRegistry;
import com.brarovia.tad.tools.qml.declarative.TestRegistry.TestSubscriber;
import com.brarovia.tad.tools.qml.declarative.commands.JQCommandV8;
import com.brarovia.tad.tools.qml.declarative.connection.DeclarativeSessionManager.DeclarativeSession;
import com.brarovia.tad.tools.qml.declarative.transport.DeclarativeRequestV8;
import com.brarovia.tad.tools.qml.declarative.transport.DeclarativeResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.QtAppStandIn;

/**
 * Sessions made by createDeclarativeSession against the Qt app stand-in, started in-process.
 * The app starts answering only after the test listens to the session, so no event is missed.
 */
public class DeclarativeSessionTest {

	/**
	 * The registry must be in place before any session looks up its subscribers.
	 */
	@BeforeClass
	public static void registry() throws Exception {
		TestRegistry.install();
	}

	/**
	 * The session takes host, port and launch_type as strings; the launch type chooses which
	 * contributed services it subscribes to.
	 */
	private static Map<String, String> arguments(ServerSocket app, String launchType) {
		Map<String, String> args = new HashMap<String, String>();
		args.put("host", app.getInetAddress().getHostAddress());
		args.put("port", String.valueOf(app.getLocalPort()));
		args.put("launch_type", launchType);
		return args;
	}

	private static BlockingQueue<String> listen(DeclarativeSession session) {
		BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		// Records name and new value, e.g. "subscriber_added V8Debugger", which await then matches
		// by prefix.
		session.addPropertyChangeListener(e -> events.add(e.getPropertyName() + " " + e.getNewValue()));
		return events;
	}

	private static QtAppStandIn start(ServerSocket socket) {
		// A daemon thread, so a test that hangs or fails does not keep the JVM alive.
		QtAppStandIn app = new QtAppStandIn(socket, List.of());
		Thread t = new Thread(app);
		t.setDaemon(true);
		t.start();
		return app;
	}

	/** Waits for events starting with each of the expected strings, in any order */
	private static void await(BlockingQueue<String> queue, String... expected) throws InterruptedException {
		// Copied into an ArrayList because List.of is immutable and removeIf must change the list.
		List<String> pending = new ArrayList<String>(List.of(expected));
		// One 5-second deadline for all expected strings together, not 5 seconds each.
		long deadline = System.currentTimeMillis() + 5000;
		String s;
		// poll with zero or negative wait returns at once, so after the deadline a null ends the
		// loop and the assertion names what is still pending.
		while (!pending.isEmpty() && (s = queue.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			// One event may clear several expected strings that are its prefix; events that match
			// none are dropped.
			pending.removeIf(s::startsWith);
		}
		assertTrue("no " + pending, pending.isEmpty());
	}

	private static TestSubscriber awaitV4(DeclarativeSession session) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about 5 seconds, since the state changes on another
		// thread.
		for (int i = 0; i < 100 && session.getStatus() != DeclarativeSession.State.V4; i++) {
			Thread.sleep(50);
		}
		assertEquals(DeclarativeSession.State.V4, session.getStatus());
		// The cast holds because TestRegistry contributes TestSubscriber for V8Debugger.
		TestSubscriber v8 = (TestSubscriber) session.getSubscriberService("V8Debugger");
		// Waiting for activated makes sure the server field is set before the caller sends through
		// it.
		await(v8.events, "activated");
		return v8;
	}

	@Test
	public void sessionConnectsAndAV8RequestComesBackDecoded() throws Exception {
		// Port 0 lets the system pick a free port, so tests do not collide.
		ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		DeclarativeSession session = DeclarativeSessionManager.createDeclarativeSession(arguments(socket, "debug"));
		BlockingQueue<String> events = listen(session);
		QtAppStandIn app = start(socket);
		try {
			await(events, "connected", "subscriber_added V8Debugger", "subscriber_activated V8Debugger");
			TestSubscriber v8 = awaitV4(session);

			DeclarativeRequestV8 request = new DeclarativeRequestV8(new JQCommandV8(JQCommandV8.Type.REQUEST, "version"));
			// Goes out through the server given at activation; the reply comes back through
			// messageReceived into received.
			v8.server.sendMessage(request);
			Object response = v8.received.poll(5, TimeUnit.SECONDS);
			assertTrue(response instanceof DeclarativeResponse);
			// The response's request_seq must equal the sequence the request was built with.
			assertEquals(request.getSequence(), ((DeclarativeResponse) response).getRequestSequence());
		} finally {
			session.dispose();
			app.close();
		}
	}

	@Test
	public void appGoingAwayDeactivatesAndDisconnects() throws Exception {
		ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		DeclarativeSession session = DeclarativeSessionManager.createDeclarativeSession(arguments(socket, "debug"));
		BlockingQueue<String> events = listen(session);
		QtAppStandIn app = start(socket);
		try {
			TestSubscriber v8 = awaitV4(session);
			// Dropping the app must both deactivate the subscriber and report disconnected on the
			// session.
			app.close();
			await(v8.events, "deactivated");
			await(events, "disconnected");
		} finally {
			session.dispose();
		}
	}

	@Test
	public void aLiveSessionIsRefusedOrReplacedAndDisposeFreesTheApp() throws Exception {
		ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Map<String, String> args = arguments(socket, "debug");
		DeclarativeSession first = DeclarativeSessionManager.createDeclarativeSession(args);
		QtAppStandIn app = start(socket);
		DeclarativeSession last = first;
		try {
			TestSubscriber v8 = awaitV4(first);
			try {
				// With false a live session for the same arguments is refused with IOException
				// instead of replaced.
				DeclarativeSessionManager.createDeclarativeSession(args, false);
				fail("a live session was replaced");
			} catch (IOException expected) {
			}

			// the app serves one client at a time: the next session connects only when the last one has left
			DeclarativeSession second = last = DeclarativeSessionManager.createDeclarativeSession(args);
			// Without the flag the first session is replaced, which deactivates its V8 subscriber
			// before the second one can connect.
			await(v8.events, "deactivated");
			// v8 now refers to the second session's subscriber.
			v8 = awaitV4(second);
			second.dispose();
			await(v8.events, "deactivated");
			// After dispose the app is free again, so a third session reaches V4.
			last = DeclarativeSessionManager.createDeclarativeSession(args);
			awaitV4(last);
		} finally {
			last.dispose();
			app.close();
		}
	}

	@Test
	public void aLaunchTypeWithNoSubscribersIsNotConnected() throws Exception {
		ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		QtAppStandIn app = start(socket);
		// No service in the registry has launch type run, so the session reports not_connected
		// with an IOException instead of connecting.
		DeclarativeSession session = DeclarativeSessionManager.createDeclarativeSession(arguments(socket, "run"));
		try {
			await(listen(session), "not_connected java.io.IOException: No QDeclarativeServer services to subscribe are specified");
		} finally {
			session.dispose();
			app.close();
		}
	}
}
