/*
 * Runs one client session against a QML debug server from the command line. main builds an
 * in-memory Eclipse extension registry that holds the plug-in's plugin.xml and a contribution
 * naming V8Subscriber as the V8Debugger subscriber, installs it as the default registry, then
 * opens a session from host, port and launch type. The subscriber and main share two static
 * fields, the request names and a latch, which main fills before it creates the session because
 * the subscriber's callbacks read them. The latch drops on activation and on each response; main
 * waits up to 10 seconds, reports and disposes the session.
 */
package v8client;

import com.brarovia.tad.tools.qml.declarative.commands.JQCommandV8;
import com.brarovia.tad.tools.qml.declarative.connection.DeclarativePacket;
import com.brarovia.tad.tools.qml.declarative.connection.DeclarativeSessionManager;
import com.brarovia.tad.tools.qml.declarative.connection.DeclarativeSessionManager.DeclarativeSession;
import com.brarovia.tad.tools.qml.declarative.extensions.IDeclarativeServerSubscriber;
import com.brarovia.tad.tools.qml.declarative.transport.DeclarativeRequestV8;
import com.brarovia.tad.tools.qml.declarative.transport.DeclarativeResponse;
import com.brarovia.tad.tools.qml.declarative.types.JQUTFString;
import com.brarovia.tad.tools.qml.declarative.util.JQUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.json.JSONObject;

/**
 * The README's example: does the host's part (the extension registry) and one caller's part
 * (a V8Debugger subscriber) and runs a session. Arguments: host port launchType [request...]
 */
public class V8ClientExample {
	private static String[] requests = new String[0];
	/**
	 * Null until main assigns it, so it must be set before the session can activate the
	 * subscriber.
	 */
	private static CountDownLatch answered;

	/** The caller's subscriber: sends the requests once V8Debugger is activated, prints what comes back */
	public static class V8Subscriber implements IDeclarativeServerSubscriber {
		/**
		 * Counts the activation down before sending; a request that fails to send is only printed,
		 * so its answer never arrives and main ends by timeout.
		 */
		@Override
		public void serviceActivated(IDeclarativeServer server) {
			System.out.println("V8Debugger activated");
			answered.countDown();
			for (String name : requests) {
				try {
					server.sendMessage(new DeclarativeRequestV8(new JQCommandV8(JQCommandV8.Type.REQUEST, name)));
				} catch (IOException e) {
					System.out.println("could not send " + name + ": " + e);
				}
			}
		}

		@Override
		public DeclarativePacket messageReceived(JQUTFString module, ByteBuffer buffer) throws IOException {
			// The command header is decoded first, and the command then builds the packet from the
			// rest of the same buffer.
			JQCommandV8 command = JQUtil.deserialize(buffer, JQCommandV8.class);
			DeclarativePacket packet = command.createPacket(buffer);
			if (packet != null) {
				String seq = (packet instanceof DeclarativeResponse) ? " request_seq=" + ((DeclarativeResponse) packet).getRequestSequence() : "";
				System.out.println("received " + packet.getType() + " " + command.jsonCommand + seq + " body=" + ((JSONObject) packet.getData()).opt("body"));
				// Only responses count down; events such as a break are printed but leave the
				// latch unchanged.
				if (packet instanceof DeclarativeResponse) {
					answered.countDown();
				}
			}
			return packet;
		}

		@Override
		public void serviceDeactivated() {
			System.out.println("V8Debugger deactivated");
		}
	}

	public static void main(String[] args) throws Exception {
		// The host's part, as the Eclipse runtime does it
		Object masterToken = new Object();
		// The same token is passed to each addContribution below; the registry accepts
		// contributions only with a token it was created with.
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, masterToken, null);
		registry.addContribution(DeclarativeSessionManager.class.getResourceAsStream("/plugin.xml"),
				ContributorFactorySimple.createContributor("com.brarovia.tad.tools.qml.declarative"), false, "plugin.xml", null, masterToken);
		// The class attribute carries the binary name, for example
		// v8client.V8ClientExample$V8Subscriber, so the registry can load the nested class.
		String extension = "<plugin><extension point=\"com.brarovia.tad.tools.qml.declarative.declarativeserver\">"
				+ "<declarativeServer serviceName=\"V8Debugger\" launchType=\"debug\" class=\"" + V8Subscriber.class.getName() + "\"/>"
				+ "</extension></plugin>";
		registry.addContribution(new ByteArrayInputStream(extension.getBytes(StandardCharsets.UTF_8)),
				ContributorFactorySimple.createContributor("v8client"), false, "v8client", null, masterToken);
		RegistryFactory.setDefaultRegistryProvider(() -> registry);

		// The caller's part, as a debugger plug-in does it
		requests = Arrays.copyOfRange(args, 3, args.length);
		// For example, two requests give a count of 3: one for the activation and two for the
		// answers.
		answered = new CountDownLatch(requests.length + 1); // the activation, then each answer
		Map<String, String> arguments = new HashMap<String, String>();
		arguments.put("host", args[0]);
		arguments.put("port", args[1]);
		arguments.put("launch_type", args[2]);
		DeclarativeSession session = DeclarativeSessionManager.createDeclarativeSession(arguments);
		// A one-element array lets the listener lambda store a value that main reads after the
		// wait.
		Object[] lastCause = new Object[1];
		// A concurrent set, because the listener may run on a session thread while main is
		// waiting.
		Set<String> causes = ConcurrentHashMap.newKeySet();
		session.addPropertyChangeListener(evt -> {
			// the session retries without pause: each cause is printed the first time only
			if (DeclarativeSession.PROP_NOT_CONNECTED.equals(evt.getPropertyName())) {
				lastCause[0] = evt.getNewValue();
				// String.valueOf turns a null cause into "null", so a null cause is also printed
				// only once.
				if (!causes.add(String.valueOf(evt.getNewValue()))) {
					return;
				}
			}
			System.out.println("session: " + evt.getPropertyName() + " " + JQUtil.toString(evt.getOldValue()) + " -> " + JQUtil.toString(evt.getNewValue()));
		});
		// true only if the activation and every answer arrived within 10 seconds.
		if (answered.await(10, TimeUnit.SECONDS)) {
			System.out.println("connected, every request answered, state " + session.getStatus());
		} else {
			System.out.println("gave up after 10 s, last not_connected cause: " + lastCause[0]);
		}
		session.dispose();
		System.out.println("session disposed");
	}
}
