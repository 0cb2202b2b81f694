/*
 * Models a message that lists debug service names along with a type, a protocol version and
 * optional per-module versions. Outgoing instances come from the build overloads that take names,
 * and these always set type to 0 and protocol version to 1. Incoming instances are read from a
 * ByteBuffer, where the protocol version is present only when type is 0. The field annotations
 * tell JQUtil the element types, and moduleVersions is marked optional.
 */
package com.brarovia.tad.tools.qml.declarative.datastructures;

import com.brarovia.tad.tools.qml.declarative.annotation.JQOptional;
import com.brarovia.tad.tools.qml.declarative.annotation.JQType;
import com.brarovia.tad.tools.qml.declarative.types.JQUInt32;
import com.brarovia.tad.tools.qml.declarative.types.JQUTFString;
import com.brarovia.tad.tools.qml.declarative.util.JQUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * JQ structure that allows to subscribe/unsubscribe modules specified inside
 */
public final class JQDeclarativeServerModules
{
	/**
	 * Name of debugger service in v8 (QV4)
	 */
	public static final JQUTFString V8_DEBUGGER_MODULE = JQUTFString.build( "V8Debugger" );
	/**
	 * Name of debugger service in QtScript
	 */
	public static final JQUTFString DEBUGGER_MODULE = JQUTFString.build( "JSDebugger" );
	/**
	 * Name of Profiler service
	 */
	public static final JQUTFString PROFILER_MODULE = JQUTFString.build( "CanvasFrameRate" );
	public static final JQUTFString INJECTION_MODULE = JQUTFString.build( "QDeclarativeEngine" );
	public static final JQUTFString DECLARATIVE_DEBUGGER = JQUTFString.build( "DeclarativeDebugger" );

	//UInt32
	@JQType( elementType = JQUInt32.class )
	public JQUInt32 type;
	@JQType( elementType = JQUInt32.class )
	public JQUInt32 protocolversion;
	@JQType( elementType = JQUTFString.class )
	public List<JQUTFString> modules;
	@JQType( elementType = JQUInt32.class )
	@JQOptional
	public List<JQUInt32> moduleVersions;

	/**
	 * Leaves every field null; the buffer-reading build fills the fields itself.
	 */
	public JQDeclarativeServerModules()
	{

		//uninitialised
	}

	private JQDeclarativeServerModules( int type, int protocolversion, JQUTFString[] module )
	{

		this.type = JQUInt32.build( type );
		this.protocolversion = JQUInt32.build( protocolversion );
		modules = new ArrayList<JQUTFString>();
		// Copies the array elements into a fresh list, so later changes to the caller's array do
		// not alter this message.
		for( JQUTFString m : module )
		{
			modules.add( m );
		}
	}

	public static JQDeclarativeServerModules build( List<JQUTFString> modules )
	{

		// Converts the list to an array so both public overloads share the private constructor; an
		// empty list gives an empty modules list.
		return new JQDeclarativeServerModules( 0, 1, modules.toArray( new JQUTFString[modules.size()] ) );
	}

	public static JQDeclarativeServerModules build( JQUTFString[] modules )
	{

		return new JQDeclarativeServerModules( 0, 1, modules );
	}

	public static JQDeclarativeServerModules build( ByteBuffer buffer )
	{

		JQDeclarativeServerModules m = new JQDeclarativeServerModules();
		m.type = JQUtil.deserialize( buffer, JQUInt32.class );
		// The protocol version is read only for type 0; for any other type it stays null and the
		// next bytes are read as the module list.
		if( m.type.intValue() == 0 )
		{
			m.protocolversion = JQUtil.deserialize( buffer, JQUInt32.class );
		}
		// The module names and versions are read through an annotated holder, so JQUtil applies
		// the same element types and optional marking that this class declares.
		ModulesHolder h = JQUtil.deserialize( buffer, ModulesHolder.class );
		m.modules = h.modules;
		m.moduleVersions = h.moduleVersions;

		return m;
	}

	//Helper for deserialization
	private static class ModulesHolder
	{

		@JQType( elementType = JQUTFString.class )
		public List<JQUTFString> modules;
		@JQType( elementType = JQUInt32.class )
		@JQOptional
		public List<JQUInt32> moduleVersions;

		public ModulesHolder()
		{
		}
	}
}
