/*
 * Builds, once per JVM, a standalone extension registry holding the plug-in's plugin.xml and an
 * inline contribution that registers TestSubscriber for three services, then makes it the default
 * registry so code that looks up subscribers through RegistryFactory finds them. Test classes call
 * install from their @BeforeClass; the synchronized method and the installed flag turn every call
 * after the first into a no-op. Each TestSubscriber instance records its lifecycle calls and
 * decoded packets in blocking queues, so a test thread can wait on what a connection thread did.
 */
package com.brarovia.tad.tools.qml.declarative;

import com.brarovia.tad.tools.qml.declarative.commands.JQCommandV8;
import com.brarovia.tad.tools.qml.declarative.connection.DeclarativePacket;
import com.brarovia.tad.tools.qml.declarative.extensions.IDeclarativeServerSubscriber;
import com.brarovia.tad.tools.qml.declarative.types.JQUTFString;
import com.brarovia.tad.tools.qml.declarative.util.JQUtil;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

/**
 * The host's part for the tests: one standalone Equinox registry per JVM with the plug-in's plugin.xml and
 * test subscribers for V8Debugger and JSDebugger (launch type debug) and CanvasFrameRate (launch type profile).
 */
public final class TestRegistry {
	/**
	 * Set only after the registry has been made the default; read and written under the class lock
	 * that install holds.
	 */
	private static boolean installed;

	/** A contributed subscriber that records what happens to it and decodes V8 messages */
	public static class TestSubscriber implements IDeclarativeServerSubscriber {
		/**
		 * Volatile because serviceActivated runs on a connection thread while the test thread
		 * reads this field to send requests.
		 */
		public volatile IDeclarativeServer server;
		/**
		 * Gets "activated" and "deactivated" in the order the calls arrive; tests poll it with
		 * timeouts.
		 */
		public final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		public final BlockingQueue<DeclarativePacket> received = new LinkedBlockingQueue<DeclarativePacket>();

		@Override
		public DeclarativePacket messageReceived(JQUTFString module, ByteBuffer buffer) {
			// Reads the JQCommandV8 header, which moves the buffer past it, then lets that command
			// build the response or event from the rest of the same buffer; so the buffer has to
			// stand right after the module name.
			DeclarativePacket packet = JQUtil.deserialize(buffer, JQCommandV8.class).createPacket(buffer);
			received.add(packet);
			return packet;
		}

		@Override
		public void serviceActivated(IDeclarativeServer server) {
			this.server = server;
			events.add("activated");
		}

		@Override
		public void serviceDeactivated() {
			events.add("deactivated");
		}
	}

	public static synchronized void install() throws Exception {
		if (installed) {
			return;
		}
		// The same token goes to createRegistry and to each addContribution, since the registry
		// checks contributions against the token it was created with.
		Object token = new Object();
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, null);
		// Contributes the plug-in's own plugin.xml from the test classpath under the plug-in's
		// contributor name, before the test contribution that extends its extension point.
		registry.addContribution(TestRegistry.class.getResourceAsStream("/plugin.xml"),
				ContributorFactorySimple.createContributor("com.brarovia.tad.tools.qml.declarative"), false, "plugin.xml", null, token);
		String c = TestSubscriber.class.getName();
		// Two debug services and one profile service: a "debug" launch gets V8Debugger and
		// JSDebugger, "profile" gets CanvasFrameRate, and any other launch type, such as "run",
		// gets none.
		String xml = "<plugin><extension point=\"com.brarovia.tad.tools.qml.declarative.declarativeserver\">"
				+ "<declarativeServer serviceName=\"V8Debugger\" launchType=\"debug\" class=\"" + c + "\"/>"
				+ "<declarativeServer serviceName=\"JSDebugger\" launchType=\"debug\" class=\"" + c + "\"/>"
				+ "<declarativeServer serviceName=\"CanvasFrameRate\" launchType=\"profile\" class=\"" + c + "\"/>"
				+ "</extension></plugin>";
		registry.addContribution(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
				ContributorFactorySimple.createContributor("tests"), false, "tests", null, token);
		// From here on RegistryFactory.getRegistry() answers with this registry for the rest of
		// the JVM.
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
		installed = true;
	}
}
