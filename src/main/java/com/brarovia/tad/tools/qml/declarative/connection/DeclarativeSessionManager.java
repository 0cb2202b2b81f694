package com.brarovia.tad.tools.qml.declarative.connection;

import com.brarovia.tad.tools.qml.declarative.extensions.IDeclarativeServerSubscriber;
import com.brarovia.tad.tools.qml.declarative.transport.DeclarativeSubscriber;
import com.brarovia.tad.tools.qml.declarative.transport.DeclarativeTransportService;
import com.brarovia.tad.tools.qml.declarative.types.JQUTFString;
import com.brarovia.tad.tools.qml.declarative.util.JQUtil;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.wst.jsdt.debug.transport.Connection;
import org.eclipse.wst.jsdt.debug.transport.DebugSession;
import org.eclipse.wst.jsdt.debug.transport.TransportService;

public class DeclarativeSessionManager {

	/**
	 * Represents a connection to a declarative host.
	 * This class will start a new thread which should be long lived.
	 * Use this interface to kill of the session once it is no longer needed.
	 * 
	 * Connection progress and errors are reported through property change listeners.
	 */
	public static final class DeclarativeSession implements Runnable {

		/**
		 * Represents the state of the client
		 */
		public static enum State {
			UNKNOWN, 
			
			QTScript, 
			
			V4
		}

		private final SessionKey key;
		final PropertyChangeSupport pcs;
		private final DeclarativeSubscriber subscriber;
		private final Object sessionLock = new Object();
		private final Thread runner;
		private volatile boolean stop;
		private volatile DebugSession debugSession = null;

		private PropertyChangeListener proxy = new DeclarativeSessionManagerDeclarativeSessionClosure(this); 
		/**
		 * PROPERTY_CHANGE<br/>
		 * Notification when the debug session is being made<br/>
		 * <code>null</code> a new value
		 */
		public static final String PROP_CONNECTING = "connecting";

		/**
		 * PROPERTY_CHANGE<br/>
		 * Notification when the debug session can not be made<br/>
		 * the exception representing the cause
		 */
		public static final String PROP_NOT_CONNECTED = "not_connected";

		/**
		 * PROPERTY_CHANGE<br/>
		 * Notification when the debug session has been completely established<br/>
		 * <code>null</code> for new value
		 */
		public static final String PROP_CONNECTED = "connected";

		/**
		 * PROPERTY_CHANGE<br/>
		 * Notification when the debug session has been disconnected and all debugging operations are done.<br/>
		 * <code>null</code> for new value
		 */
		public static final String PROP_DISCONECTED = "disconnected";

		private DeclarativeSession(DeclarativeSubscriber subscriber, SessionKey key) {
			this.subscriber = subscriber;
			this.key = key;
			pcs = new PropertyChangeSupport(this);

			subscriber.addPropertyChangeListener(proxy);

			runner = new Thread(this);	
			runner.start();
		}

		public void addPropertyChangeListener(PropertyChangeListener l){
			pcs.addPropertyChangeListener(l);
		}

		public void removePropertyChangeListener(PropertyChangeListener l){
			pcs.removePropertyChangeListener(l);
		}

		/**
		 * Stops the session, stops the thread and disposes of listeners.
		 */
		public void dispose() {
			stop = true;
			synchronized (sessionLock) {
				if(debugSession != null) {
					synchronized (debugSession) {
						debugSession.notifyAll();
					}
					debugSession = null;
				}
			}				

			try {
				runner.join();	
			} catch (InterruptedException int_e) { }
			
			subscriber.removePropertyChangeListener(proxy);
			
			subscriber.removeDebugSession();
			
			sessions.remove(key);
		}

		@Override
		public void run(){
			TransportService service = new DeclarativeTransportService(subscriber);
			Connection c = null;
			pcs.firePropertyChange(PROP_CONNECTING, null, null);

			do{
				try {
					c = service.attach(key.getHost() + ":" +Integer.parseInt(key.getPort()), 300, 1000);
				} catch (Exception e) {
					pcs.firePropertyChange(PROP_NOT_CONNECTED, null, e);
				}
			} while(c == null && !stop);

			if(c == null) return;

			debugSession = new DebugSession(c);
			subscriber.setDebugSession(debugSession);
			
			// Listen for packets and remember transport details
			debugSession.startThreads();
			pcs.firePropertyChange(PROP_CONNECTED, null, null);

			// Wait for a disconnect event or to be told to disconnect
			synchronized (debugSession) { try{ do{ debugSession.wait(50); } while(debugSession != null && c.isOpen() && !stop);}catch (InterruptedException int_e) { } }
			try { c.close(); } catch (IOException io_e) { }
			pcs.firePropertyChange(PROP_DISCONECTED, null, null);

		}

		public DebugSession getDebugSession() {
			return debugSession;
		}
		
		public State getStatus() {
			return this.subscriber.getState();
		}
		
		public IDeclarativeServerSubscriber getSubscriberService(String module_name) {
			JQUTFString utf_module_name = JQUTFString.build(module_name);
			return this.subscriber.getSubscriberService(utf_module_name);
		}
	}
	
	private static final Map<SessionKey, DeclarativeSession> sessions = new HashMap<SessionKey, DeclarativeSession>();

	private DeclarativeSessionManager() {}
	
	/**
	 * Creates a debug session to a Qt device host using Declarative Debugger protocol.
	 * If a session is already running then it will be disconnected
	 * and a new session will be created.<br/><p> 
	 * Possible arguments:<br/>
	 * <table border="1">
	 * <tr>
	 * <td>arguments</td><td>vaule</td><td>Mandatory</td>
	 * </tr>

	 * <tr>
	 * <td>host</td><td>The host where the debugger is running</td><td>yes</td>
	 * </tr>
	 * 
	 * <tr>
	 * <td>port</td><td>The port on which the debugger is running</td><td>yes</td>
	 * </tr>
	 * 
	 * <tr>
	 * <td>launch_type</td><td>The way the session has been started</td><td>no</td>
	 * </tr>
	 * </table>
	 * <br/>
	 * @param arguments collection of informations needed to make a connection to host
	 * @return The session created 
	 * @throws IOException if there was an error occurred while creating the connection.
	 */
	public static DeclarativeSession createDeclarativeSession(final Map arguments) throws IOException {		
		return createDeclarativeSession(arguments, true);
	}

	/**
	 * Creates a debug session 
	 * @param arguments collection of informations needed to make a connection to host
	 * @param stop_existing_session Flag defining if existing session should be stopped if it is hooked on the host and port we need to connect
	 * @return The session created
	 * @throws IOException if an existing live session may not be stopped
	 */
	public static DeclarativeSession createDeclarativeSession(Map arguments, boolean stop_existing_session) throws IOException {
		
		String host = (String) arguments.get("host"); 
		String port = (String) arguments.get("port");
		
		SessionKey key = new SessionKey(host, port);
		
		DeclarativeSession ds = sessions.get(key);
		
		if(ds != null) {
			if(stop_existing_session || !ds.runner.isAlive()) {	
				synchronized (ds) {
					ds.stop = true;		
					ds.notifyAll();
				}
	
				try {
					ds.runner.join();			
				} catch (InterruptedException e) { }
				
				sessions.remove(key);
				
			} else {
				throw new IOException("Session connected to "+ host +":"+ port +" already in use.");
			}
		}
		
		
		DeclarativeSubscriber subscriber = new DeclarativeSubscriber((String) arguments.get("launch_type"));
		ds = new DeclarativeSession(subscriber, key);
		
		sessions.put(key, ds);
		return ds;
	}



	/**
	 * Private helper class making management of sessions easier and more readable
	 *
	 */
	private static class SessionKey {
		private final String host;
		private final String port;

		private SessionKey(String host, String port){
			this.host = host;
			this.port = port;
		}

		public String getHost() {
			return host;
		}

		public String getPort() {
			return port;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + JQUtil.hashCode(host);
			result = prime * result + JQUtil.hashCode(port);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			SessionKey other = (SessionKey) obj;
			if (host == null) {
				if (other.host != null)
					return false;
			} else if (!host.equals(other.host))
				return false;
			if (port == null) {
				if (other.port != null)
					return false;
			} else if (!port.equals(other.port))
				return false;
			return true;
		}

	}

}
