/*
 * Routes incoming packet payloads to service subscribers loaded from the Eclipse extension
 * registry, and tracks which services the server currently announces. open() loads the subscribers
 * for the launch type once, and setDebugSession must run before a control packet activates a
 * loaded subscriber, since activation hands it a server wrapper that sends through the session.
 * processPacket reads the leading module name and either passes the rest to the matching
 * subscriber or, for the client control module, updates the activated set and fires property
 * change events. close() deactivates every loaded subscriber and clears both collections so that
 * open() can load them again.
 */
package com.brarovia.tad.tools.qml.declarative.transport;

import com.brarovia.tad.tools.qml.declarative.connection.DeclarativePacket;
import com.brarovia.tad.tools.qml.declarative.connection.DeclarativeSessionManager;
import com.brarovia.tad.tools.qml.declarative.datastructures.JQDeclarativeServerModules;
import com.brarovia.tad.tools.qml.declarative.extensions.IDeclarativeServerSubscriber;
import com.brarovia.tad.tools.qml.declarative.types.JQUTFString;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.wst.jsdt.debug.transport.DebugSession;
import org.eclipse.wst.jsdt.debug.transport.exception.DisconnectedException;

public class DeclarativeSubscriber
{

	private IDeclarativeServerSubscriber.IDeclarativeServer server;
	/**
	 * Stays null until open() builds it, so processPacket, getSubscribersNames and close need
	 * open() to have run first.
	 */
	private Map<JQUTFString, IDeclarativeServerSubscriber> subscribers;
	/**
	 * Module names from the last accepted control packet; it may hold names with no loaded
	 * subscriber, and every access is guarded by its own monitor.
	 */
	private final Set<JQUTFString> activatedSubscribers;
	private boolean opened;
	private final String launchType;
	/**
	 * Volatile because the server wrapper reads it on each send, possibly from another thread than
	 * the one that sets or clears it.
	 */
	private volatile DebugSession session;
	private final PropertyChangeSupport pcs;

	public DeclarativeSubscriber( String launchType )
	{

		opened = false;
		server = null;
		activatedSubscribers = new HashSet<JQUTFString>();
		this.launchType = launchType;
		this.pcs = new PropertyChangeSupport( this );

	}

	public DeclarativeSessionManager.DeclarativeSession.State getState()
	{

		// When both debugger modules are active, V4 wins over QTScript.
		synchronized( this.activatedSubscribers )
		{
			if( this.activatedSubscribers.contains( JQDeclarativeServerModules.V8_DEBUGGER_MODULE ) )
			{
				return DeclarativeSessionManager.DeclarativeSession.State.V4;
			}
			else if( this.activatedSubscribers.contains( JQDeclarativeServerModules.DEBUGGER_MODULE ) )
			{
				return DeclarativeSessionManager.DeclarativeSession.State.QTScript;
			}
			else
			{
				return DeclarativeSessionManager.DeclarativeSession.State.UNKNOWN;
			}

		}
	}

	public void addPropertyChangeListener( PropertyChangeListener l )
	{

		this.pcs.addPropertyChangeListener( l );
	}

	public void removePropertyChangeListener( PropertyChangeListener l )
	{

		this.pcs.removePropertyChangeListener( l );
	}

	/**
	 * Set the debug session for this subscriber
	 * 
	 * @param session
	 */
	public void setDebugSession( DebugSession session )
	{

		if( session == null )
			throw new IllegalStateException( "Session can not be null" );
		this.session = session;
		// The wrapper reads the session field on every call rather than keeping the parameter, so
		// after removeDebugSession the subscribers that are already active get an IOException
		// instead of sending.
		this.server = new IDeclarativeServerSubscriber.IDeclarativeServer() {
			@Override
			public void sendMessage( DeclarativePacket packet ) throws IOException
			{

				try
				{
					if( DeclarativeSubscriber.this.session == null )
						throw new IOException( "Session is not active" );
					DeclarativeSubscriber.this.session.send( packet );
				}
				catch( DisconnectedException de )
				{
					// Subscribers only ever see IOException, since the disconnect is wrapped.
					throw new IOException( de );
				}
			}
		};
	}

	public void removeDebugSession()
	{

		this.session = null;
	}

	/**
	 * Processes incoming packet
	 * 
	 * @param data
	 *            - packet's data
	 * @throws IOException
	 */
	DeclarativePacket processPacket( byte[] data ) throws IOException
	{
		ByteBuffer buffer = ByteBuffer.wrap( data );
		buffer.order( ByteOrder.BIG_ENDIAN );

		// Building the name advances the buffer, so the subscriber receives it positioned just
		// after the module name.
		JQUTFString assignedModule = JQUTFString.build( buffer );
		IDeclarativeServerSubscriber subscriber = subscribers.get( assignedModule );
		if( subscriber != null )
		{
			return subscriber.messageReceived( assignedModule, buffer );
		}
		else if( DeclarativePacket.DECLARATIVE_CLIENT.equals( assignedModule ) )
		{
			processControlPacket( assignedModule, buffer );
		}
		// Control packets and packets for unknown modules both yield null.
		return null;
	}

	JQUTFString[] getSubscribersNames()
	{

		return subscribers.keySet().toArray( new JQUTFString[subscribers.size()] );
	}

	public IDeclarativeServerSubscriber[] getSubscribers()
	{

		return this.subscribers.values().toArray( new IDeclarativeServerSubscriber[this.subscribers.size()] );
	}

	public IDeclarativeServerSubscriber getSubscriberService( JQUTFString module_name )
	{

		return this.subscribers.get( module_name );
	}

	void open()
	{

		if( opened == false )
		{
			// Each load replaces the map, so the flag keeps a second open() from discarding
			// subscribers that are already loaded.
			loadServerSubscribers( launchType );
			opened = true;
		}
	}

	void close()
	{

		// Every loaded subscriber is deactivated, whether or not the server ever activated it.
		for( IDeclarativeServerSubscriber subscriber : subscribers.values() )
			subscriber.serviceDeactivated();
		synchronized( activatedSubscribers )
		{
			activatedSubscribers.clear();
		}
		subscribers.clear();
		opened = false;
	}

	/**
	 * Activates newly announced services and deactivates the ones no longer listed by the server
	 */
	void processControlPacket( JQUTFString assignedModule, ByteBuffer buffer )
	{

		JQDeclarativeServerModules mod = JQDeclarativeServerModules.build( buffer );
		// Packets of any other type are ignored and change no state.
		if( mod.type.intValue() != 0 && mod.type.intValue() != 1 )
			return;
		synchronized( activatedSubscribers )
		{
			// Starts with all active modules, and each listed one is taken out, so the rest are
			// the modules the server dropped. Example: active {A, B} with a packet listing {B, C}
			// adds and activates C, leaves B alone, and deactivates A.
			Set<JQUTFString> removed = new HashSet<JQUTFString>();
			removed.addAll( activatedSubscribers );
			for( JQUTFString module : mod.modules )
			{
				removed.remove( module );
				if( activatedSubscribers.contains( module ) == false )
				{
					activatedSubscribers.add( module );
					pcs.firePropertyChange( "subscriber_added", null, module.toString() );
					IDeclarativeServerSubscriber subscriber = subscribers.get( module );
					if( subscriber != null )
					{
						if( server == null )
							throw new IllegalStateException( module.toString() + ": Trying to activate service without server" );
						subscriber.serviceActivated( server );
						pcs.firePropertyChange( "subscriber_activated", null, module.toString() );
					}
				}
			}
			for( JQUTFString module : removed )
			{
				activatedSubscribers.remove( module );
				IDeclarativeServerSubscriber subscriber = subscribers.get( module );
				if( subscriber != null )
				{
					subscriber.serviceDeactivated();
					pcs.firePropertyChange( "subscriber_deactivated", module.toString(), null );
					// Once removed, a module that the server announces again is tracked but gets
					// no subscriber until close() and open() reload the map.
					subscribers.remove( module );
					pcs.firePropertyChange( "subscriber_removed", module.toString(), null );
				}
			}
		}
	}

	/*
	 * Extension points related methods.
	 */
	private void loadServerSubscribers( String launchType )
	{

		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IConfigurationElement[] elements = registry.getConfigurationElementsFor( "com.brarovia.tad.tools.qml.declarative.declarativeserver" ); //$NON-NLS-1$
		subscribers = new HashMap<JQUTFString, IDeclarativeServerSubscriber>();
		for( int i = 0; i < elements.length; i++ )
		{
			IConfigurationElement element = elements[i];
			if( "declarativeServer".equals( element.getName() ) ) //$NON-NLS-1$
			{
				String service_name = element.getAttribute( "serviceName" ); //$NON-NLS-1$
				String lType = element.getAttribute( "launchType" ); //$NON-NLS-1$
				// Elements without a launchType are skipped; a null launchType for this subscriber
				// accepts every element that has one.
				if( lType == null )
				{
					System.err.println( service_name + " is missing launchType attribute" ); //$NON-NLS-1$
				}
				else if( launchType == null || lType.equals( launchType ) )
				{
					try
					{
						// An extension that fails to instantiate is skipped, and a later element
						// with the same serviceName replaces an earlier one in the map.
						IDeclarativeServerSubscriber subscriber = (IDeclarativeServerSubscriber) element.createExecutableExtension( "class" ); //$NON-NLS-1$
						subscribers.put( JQUTFString.build( service_name ), subscriber );
					}
					catch( CoreException e )
					{
						//Do nothing
					}
				}
			}
		}
	}
}
