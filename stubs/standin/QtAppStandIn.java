/*
 * Stand-in for a Qt application started with its QML debugger on (the device side of the session):
 * not Qt, only a plain peer that lets the plug-in's code run. It answers the QDeclarativeDebugServer
 * handshake with its own service list, answers each V8Debugger request and sends a break event after
 * "suspend". Serves one client at a time on the loopback port given.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class QtAppStandIn implements Runnable {
	private final ServerSocket server;
	private final List<String> services;
	private volatile Socket client;
	private int seq = 0;

	public QtAppStandIn(ServerSocket server, List<String> services) {
		this.server = server;
		this.services = services.isEmpty() ? List.of("V8Debugger") : services;
	}

	/** Arguments: port [service...] */
	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		QtAppStandIn app = new QtAppStandIn(server, Arrays.asList(args).subList(1, args.length));
		System.out.println("Qt app stand-in listening on " + server.getLocalSocketAddress() + ", services " + app.services);
		app.run();
	}

	/** Serves clients one after the other until closed */
	@Override
	public void run() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				client = s;
				System.out.println("client connected from " + s.getRemoteSocketAddress());
				serve(new DataInputStream(s.getInputStream()), s.getOutputStream());
			} catch (EOFException e) {
				System.out.println("client left");
			} catch (IOException e) {
				System.out.println("client gone: " + e.getMessage());
			}
		}
	}

	/** Goes away: closes the listening socket and the client's connection */
	public void close() throws IOException {
		server.close();
		Socket s = client;
		if (s != null) {
			s.close();
		}
	}

	private void serve(DataInputStream in, OutputStream out) throws IOException {
		while (true) {
			// little-endian length that counts itself, then big-endian fields
			int length = Integer.reverseBytes(in.readInt());
			byte[] payload = new byte[length - 4];
			in.readFully(payload);
			DataInputStream p = new DataInputStream(new ByteArrayInputStream(payload));
			String module = readString(p);
			if (module.equals("QDeclarativeDebugServer")) {
				int op = p.readInt();
				int version = p.readInt();
				List<String> asked = new ArrayList<>();
				for (int n = p.readInt(); n > 0; n--) {
					asked.add(readString(p));
				}
				System.out.println("handshake: op " + op + ", protocol " + version + ", client services " + asked);
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				DataOutputStream r = new DataOutputStream(reply);
				writeString(r, "QDeclarativeDebugClient");
				r.writeInt(0);
				r.writeInt(1);
				r.writeInt(services.size());
				for (String service : services) {
					writeString(r, service);
				}
				send(out, reply.toByteArray());
			} else if (module.equals("V8Debugger")) {
				p.readInt(); // data length
				String header = readString(p);
				String type = readString(p);
				JSONObject request = new JSONObject(readString(p));
				System.out.println(header + " " + type + ": " + request);
				// Every V8Debugger request gets a successful, "running" response whose body is
				// only the request's arguments, or an empty object if there are none; a real Qt
				// application's V8 debugger carries out the command, puts its result in the body
				// and can report failure.
				JSONObject response = new JSONObject().put("seq", ++seq).put("request_seq", request.getInt("seq"))
						.put("type", "response").put("command", request.getString("command"))
						.put("success", true).put("running", true)
						.put("body", request.optJSONObject("arguments", new JSONObject()));
				sendV8(out, response);
				// After "suspend" a bodiless break event follows at once, though nothing is
				// actually paused, and later responses still say running.
				if (request.getString("command").equals("suspend")) {
					sendV8(out, new JSONObject().put("seq", ++seq).put("type", "event").put("event", "break"));
				}
			} else {
				System.out.println("ignoring a packet for " + module);
			}
		}
	}

	private static void sendV8(OutputStream out, JSONObject json) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(data);
		writeString(d, "V8DEBUG");
		writeString(d, "v8message");
		writeString(d, json.toString());
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		DataOutputStream p = new DataOutputStream(packet);
		writeString(p, "V8Debugger");
		p.writeInt(data.size());
		data.writeTo(p);
		send(out, packet.toByteArray());
	}

	private static void send(OutputStream out, byte[] payload) throws IOException {
		new DataOutputStream(out).writeInt(Integer.reverseBytes(payload.length + 4));
		out.write(payload);
		out.flush();
	}

	private static String readString(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0) {
			return "";
		}
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static void writeString(DataOutputStream out, String value) throws IOException {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		out.writeInt(bytes.length);
		out.write(bytes);
	}
}
