/*
 * Models a command for a declarative connection as a module identifier, a data length and an ASCII
 * command word. Instances come from the static build overloads: one fills the fields from a buffer
 * through JQUtil, one creates an empty command, and one wraps a command string. serialize writes
 * the command bytes and then any payload into a caller's buffer. Equality and hashing use only
 * module and command.
 */
package com.brarovia.tad.tools.qml.declarative.commands;

import com.brarovia.tad.tools.qml.declarative.annotation.JQType;
import com.brarovia.tad.tools.qml.declarative.connection.DeclarativePacket;
import com.brarovia.tad.tools.qml.declarative.types.JQAsciiString;
import com.brarovia.tad.tools.qml.declarative.types.JQUInt32;
import com.brarovia.tad.tools.qml.declarative.types.JQUTFString;
import com.brarovia.tad.tools.qml.declarative.util.JQUtil;

import java.nio.ByteBuffer;

/**
 * Class representing a command.
 * All commands consist of module identifier and command.
 */
public class JQCommand {
	
	/**
	 * The -1 data length given to every command built through the protected constructor.
	 */
	private static JQUInt32 DEFAULT = JQUInt32.build(-1);
	
	public JQUTFString module;
	
	@JQType(elementType=JQUInt32.class)
	public JQUInt32 dataLength;	

	@JQType(elementType=JQAsciiString.class)
	public JQAsciiString command;

    public JQCommand() {}
    
    protected JQCommand(JQUTFString module, JQAsciiString command) {
    	this.module = module;
    	this.command = command;
    	this.dataLength = DEFAULT;
    }

	public static JQCommand build(JQUTFString module) {
		// The cast is needed because build(JQUTFString, String) also exists, so a bare null would
		// be ambiguous.
		return build(module, (ByteBuffer)null);
	}

	public static JQCommand build(JQUTFString module, ByteBuffer buffer) {
        
		JQCommand c;
		
		if(buffer != null) {
			c = JQUtil.deserialize(buffer, JQCommand.class);
		} else {
			c = new JQCommand();
		}
		
		// The given module always replaces whatever module the deserialized buffer held.
		c.module = module;
		return c;
        
	}

    public static JQCommand build(JQUTFString module, String command) {        
    	// A null command string leaves the command field null instead of building an empty string.
    	return new JQCommand(module, command != null ? JQAsciiString.build(command) : null);
    }

    /**
     * Defines if this is a Qt version 4 connection.
     * @return false for the plain JQCommand type.
     * 
     * @see JQCommandV8#isV4()
     */
    public boolean isV4() {
    	return false;
    }
    
    /**
     * Writes the command bytes and then the payload, serialized by its runtime class; module and
     * dataLength are not written here.
     */
    public void serialize(ByteBuffer bb, Object data, DeclarativePacket packet) {
        if(command != null) {
            bb.put(command.getBytes());
        }
        if(data != null)
            JQUtil.serialize(bb, data, data.getClass());
    }

    
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// dataLength is left out, matching equals, so commands differing only in length are equal.
		result = prime * result + ((command == null) ? 0 : command.hashCode());
		result = prime * result + ((module == null) ? 0 : module.hashCode());
		
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		JQCommand other = (JQCommand) obj;
		if (command == null) {
			if (other.command != null)
				return false;
		} else if (!command.equals(other.command))
			return false;
		if (module == null) {
			if (other.module != null)
				return false;
		} else if (!module.equals(other.module))
			return false;
		return true;
	}

	/**
	 * Returns the command as string
	 * @return The string
	 */
	public String getCommand(){
		// Gives null when no command was set, as with build(module) and no buffer.
		return (command!=null)? command.toString():null;
	}
	
	/**
	 * Returns a description of this command
	 * @return String with the formatted description
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder("JQCommand {");
		sb.append(" module=").append(module.toString());
		sb.append(" command=").append(command.toString());
		sb.append("}");
		return sb.toString();
	}

}
