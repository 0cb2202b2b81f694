package com.brarovia.tad.tools.qml.declarative.commands;

import com.brarovia.tad.tools.qml.declarative.annotation.JQType;
import com.brarovia.tad.tools.qml.declarative.connection.DeclarativePacket;
import com.brarovia.tad.tools.qml.declarative.datastructures.JQDeclarativeServerModules;
import com.brarovia.tad.tools.qml.declarative.transport.DeclarativeEvent;
import com.brarovia.tad.tools.qml.declarative.transport.DeclarativeRequest;
import com.brarovia.tad.tools.qml.declarative.transport.DeclarativeResponse;
import com.brarovia.tad.tools.qml.declarative.types.JQAsciiString;
import com.brarovia.tad.tools.qml.declarative.types.JQUInt32;
import com.brarovia.tad.tools.qml.declarative.types.JQUTFString;
import com.brarovia.tad.tools.qml.declarative.util.JQUtil;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class defining commands used while communicating to Qt version 4 applications.
 * Includes command being send and additional information about the type of information and what is inside the packet.
 * @see JQCommand
 */
public final class JQCommandV8 extends JQCommand {

	
	public static final String JSON_REQUEST_SEQ = "request_seq";
	public static final String JSON_EVENT = "event";
	public static final String JSON_COMMAND = "command";
	public static final String JSON_TYPE = "type";
	
	/**
	 * the magic string the v8debugger needs to distinguish between normal commands and debugger specific commands
	 */
	private static final JQAsciiString V8_MSG_HEADER = JQAsciiString.build("V8DEBUG");
		
	private static final JQAsciiString V8_REQUEST = JQAsciiString.build("v8request");
	
	private static final JQAsciiString V8_MESSAGE = JQAsciiString.build("v8message");
	
	/**
	 * the type of the packet
	 */
    public static enum Type {
    	REQUEST("request"),RESPONSE("response"),EVENT("event");
    	
    	private final String id;
    	
    	private Type(String id){
    	    	this.id = id;
    	}
    	
    	/**
    	 * Method returning the Type base on String value.
    	 * @param strValue the type
    	 * @return Type Enum value
    	 */
    	public static Type getValueOf(String strValue) {
    		for(Type type : values()) {
    			if(type.id.equals(strValue)) return type;
    		}
    		return null;
    	}
    }
	    
	@JQType(elementType=JQUInt32.class)
	public JQUInt32 dataLength;
	
	@JQType(elementType=JQAsciiString.class)
	public JQAsciiString header;
    
	@JQType(elementType=JQAsciiString.class)
	public JQAsciiString v8type;
	
	
	public Type type = null;

	public String jsonCommand = null;
	
	public JQCommandV8(){
		super();
	}
	/**
	 * Constructor for creating V8debugger class with parameter defining
	 * @param v8type is type the command is responding to
	 */
	public JQCommandV8(JQAsciiString v8type){
		super(JQDeclarativeServerModules.V8_DEBUGGER_MODULE, null);
		this.header = V8_MSG_HEADER;
		this.v8type = v8type;
	}

	/**
	 * Constructor for special cases of commands
	 * @param type the type of message
	 * @param subCommandOrEvent the command this packet represents
	 */
	public JQCommandV8(Type type, String subCommandOrEvent) {
		super(JQDeclarativeServerModules.V8_DEBUGGER_MODULE, null);
		this.header = V8_MSG_HEADER;
		this.type = type;
		switch(type){
			case REQUEST: this.v8type = V8_REQUEST; break;
			case RESPONSE:
			case EVENT: this.v8type = V8_MESSAGE; break;
		}
		
		this.jsonCommand = subCommandOrEvent;
	}
	
	@Override
	public boolean isV4() {
		return true;
	}
    
	@Override
	public void serialize(ByteBuffer bb, Object args, DeclarativePacket packet) {
		bb.put(header.getBytes());
		bb.put(v8type.getBytes());
		
		if(jsonCommand != null){
			StringBuilder json = new StringBuilder();
			json.append("{");
			
			if(packet instanceof DeclarativeRequest){
				int sequence = ((DeclarativeRequest)packet).getSequence();
				json.append("\"seq\": ").append(sequence).append(",");
			}

			json.append("\"type\": \"").append(type.id).append("\",");
			
			switch(type){
				case REQUEST:
				case RESPONSE: json.append("\"" + JSON_COMMAND + "\": \""); break;
				case EVENT: json.append("\"" + JSON_EVENT + "\": \""); break;
			}
			
			json.append(jsonCommand).append("\",");			

			if(args != null){
				json.append("\"arguments\": {");
				String[] items = (String[])args;
				for(int i=0; i<items.length; i+=2){
					json.append("\"").append(items[i]).append("\": ");
					
					json.append(items[i+1]);
					
					json.append(",");
				}
				if(items.length > 0)
					json.setLength(json.length() -1);					
				json.append("}");
			} else {
				json.setLength(json.length() - 1);			
			}

			json.append("}");
			
			bb.put(JQUTFString.getBytes(json.toString()));
		}
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + JQUtil.hashCode(module);
		result = prime * result + JQUtil.hashCode(header);
		result = prime * result + JQUtil.hashCode(v8type);
		result = prime * result + JQUtil.hashCode(type);
		result = prime * result + JQUtil.hashCode(jsonCommand);
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		
		if (!(obj instanceof JQCommandV8))
			return false;
		
		JQCommandV8 other = (JQCommandV8) obj;

		if (!JQUtil.equals(module, other.module))
			return false;
		if (!JQUtil.equals(header, other.header))
			return false;
		if (!JQUtil.equals(v8type, other.v8type))
			return false;
		if (!JQUtil.equals(type, other.type))
			return false;
		if (!JQUtil.equals(jsonCommand, other.jsonCommand))
			return false;
		
		return true;
	}

	/**
	 * Returns a description of this command
	 * @return String with the formatted description
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("JQCommandV8 {");
		sb.append(" module=").append(JQUtil.toString(module));
		sb.append(" header=").append(JQUtil.toString(header));
		sb.append(" v8type=").append(JQUtil.toString(v8type));
		sb.append(" type=").append(JQUtil.toString(type));
		sb.append(" jsonCommand=").append(JQUtil.toString(jsonCommand));
		sb.append("}");
		return sb.toString();
	}

	/***
	 * Creates protocol packets
	 * @param buffer the buffer holding the JSON payload
	 * @return the specific packet
	 */
	public DeclarativePacket createPacket(ByteBuffer buffer) throws JSONException {
		JSONObject json = null;
		if (V8_MESSAGE.equals(v8type)) {
			
    		String jsonStr = JQUTFString.toString(buffer);
    		
    		json = new JSONObject(jsonStr);

			type = Type.getValueOf(json.getString(JSON_TYPE));

			
			switch (type){
				case REQUEST: 
					jsonCommand = json.getString(JSON_COMMAND); 
					break;
				case RESPONSE:
					jsonCommand = json.getString(JSON_COMMAND);
					return new DeclarativeResponse(json.getInt(JSON_REQUEST_SEQ), this, json);
				case EVENT:
					jsonCommand = json.getString(JSON_EVENT);
					return  new DeclarativeEvent(this, json);
			}

		}
	   	System.out.println("Ignoring packet: " + toString());		
		return null;   	
	}
	
}
