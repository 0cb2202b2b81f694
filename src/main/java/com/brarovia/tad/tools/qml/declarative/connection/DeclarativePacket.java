package com.brarovia.tad.tools.qml.declarative.connection;

import com.brarovia.tad.tools.qml.declarative.commands.JQCommand;
import com.brarovia.tad.tools.qml.declarative.types.JQUInt32;
import com.brarovia.tad.tools.qml.declarative.types.JQUTFString;
import com.brarovia.tad.tools.qml.declarative.util.JQUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Map;

import org.eclipse.wst.jsdt.debug.transport.packet.Packet;

/**
 * Wrapper class for all Declarative related packets
 *
 */
public abstract class DeclarativePacket implements Packet {
	private final JQCommand command;
	private final Object data;
	private final String type;
	private final boolean handShake;
	
	/**
	 * The length of the header for each packet
	 */
	public static final int HEADER_LENGTH = 4;

	/**
	 * Handshake module name for Qt 4 devices.
	 */
	public static final JQUTFString DECLARATIVE_SERVER = JQUTFString.build("QDeclarativeDebugServer");

	/**
	 * Handshake module name for Qt 4 host (desktop / simulator).
	 */
	public static final JQUTFString DECLARATIVE_CLIENT = JQUTFString.build("QDeclarativeDebugClient");

	public static final JQUTFString CMD_DISCONNECT = null;

	/**
	 * Constructor for the class
	 * @param type The type of the packet
	 * @param command The command to be send
	 * @param data serialized data
	 */
	public DeclarativePacket(String type, JQCommand command, Object data){
		this(type, command, data, false);
	}

	/**
	 * Constructor for the class
	 * @param type the type of the packet
	 * @param command The command to be send
	 * @param data serialized data
	 * @param handShake defines if this packet will be used to open connection with the host
	 */
	public DeclarativePacket(String type, JQCommand command, Object data, boolean handShake){
		this.command = command;
		this.data = data;
		this.type = type;
		this.handShake = handShake;
	}

	/**
	 * Method returns the module being under the request.
	 * @return the name of the module the request operates on or <code>null</code>
	 * if there is no command
	 */
	public JQUTFString getModule(){
		return (command != null)? command.module:null;
	}

	/**
	 * Method returning the request being send
	 * @return the command if it is <code>non-null</code> or <code>null</code> in case disconnect
	 */
	public JQCommand getJQCommand(){
		return command;
	}

	/**
	 * Method returning the request being send
	 * @return the string representation of the command
	 */
	public String getCommand(){
		return this.toString();
	}

	/**
	 * String representation of this class
	 * @return string representing the packet
	 */
	public String toString(){
		return command.toString();
	}

	/**
	 * Returns an empty map.
	 * If overridden than it will return the arguments of this request.
	 * @return an empty map
	 */
	public Map<String, String> getArguments() {
		return Collections.emptyMap();
	}

	/**
	 * Returns data being send with the request
	 * @return The serialized data
	 */
	public Object getData(){
		return this.data;
	}

	public byte[] getBytes() {
		if(isHandShake()) {
			// Not interested in any data creation
			return createHandshakePacket(DECLARATIVE_SERVER, serializeCommand(null, data, null));
		} else {
			return createPacket(serializeCommand(command, data, this));
		}
	}

	/**
	 * Method getting an the type of this packet
	 * @return the type of the packet
	 */
	public String getType(){
		return type;
	}

	/**
	 * Checks if this packet is related to handshake with host.
	 * @return <code>true</code> if this packet related to handshake with host<br/>
	 * <code>false</code> if nothing
	 */
	public boolean isHandShake(){
		return handShake;
	}
	
	byte[] createHandshakePacket(JQUTFString module, byte[] data) {
		byte[] moduleData = module.getBytes();
		
		// Unlike createPacket, a handshake has no data-length field, so the total is the 4-byte
		// header plus the module and data bytes.
		int length = moduleData.length + data.length + HEADER_LENGTH;
		
		ByteBuffer buffer = ByteBuffer.allocate(length);
		
		// Write the total packet length in little endian format
		buffer.put(writeLEUint32(length));

		// Then write the module name data
		buffer.order(ByteOrder.BIG_ENDIAN);		
		buffer.put(moduleData);
	
		buffer.put(data);

		// The buffer was allocated at exactly the total length, so the backing array is the whole
		// packet.
		return buffer.array();
	}


	/**
	 * Creates a declarative packet out of the module name and the data.
	 * @param data the data of the packet
	 * @return the new packet created out of data
	 */
	byte[] createPacket(byte[] data) {
		// Non-handshake packets need a command, since getModule returns null without one.
		byte[] moduleData = getModule().getBytes();
		
		// The total counts the 4-byte length header, the module bytes, a 4-byte data-length field
		// and the data. For example, a 10-byte module and 20 bytes of data give 38.
		int length = moduleData.length + data.length + HEADER_LENGTH + 4;
		
		ByteBuffer buffer = ByteBuffer.allocate(length);
		
		// Write the total packet length in little endian format
		buffer.put(writeLEUint32(length));
		
		buffer.order(ByteOrder.BIG_ENDIAN);

		// Then write the module name data
		buffer.put(moduleData);
		
		// Write the data length
		buffer.put(JQUInt32.build(data.length).toBytes());
	
		buffer.put(data);

		return buffer.array();
	}

	private static final ByteBuffer bb = ByteBuffer.allocate(65535);

	/**
	 * One 65535-byte buffer is shared by every packet, so calls are synchronized and the buffer is
	 * cleared first. A serialized body larger than the buffer makes ByteBuffer throw
	 * BufferOverflowException.
	 */
	private static synchronized byte[] serializeCommand(JQCommand command, Object data, DeclarativePacket packet) {
		bb.clear();
		if(command != null){
			command.serialize(bb, data, packet);
		}else{
			// With no command the data is serialized by its own runtime class, so data must not be
			// null here.
			JQUtil.serialize(bb, data, data.getClass());
		}
		// Only the bytes written so far are copied, because the shared backing array still holds
		// data from earlier calls.
		byte[] out = new byte[bb.position()];
		System.arraycopy(bb.array(), 0, out, 0, out.length);
		return out;
	}

	public Map<String, String> toJSON() {
		return Collections.emptyMap();
	}

	/**
	 * Encodes the value as four bytes, lowest byte first, whatever the platform byte order. For
	 * example, 300 (0x0000012C) becomes 2C 01 00 00.
	 */
	public static byte[] writeLEUint32(int value) {
		final byte[] b = new byte[4];
		b[0] = (byte) (value & 0xFF);
		b[1] = (byte) ((value >>> 8) & 0xFF);
		b[2] = (byte) ((value >>> 16) & 0xFF);
		b[3] = (byte) ((value >>> 24) & 0xFF);

		return b;
	}
}
