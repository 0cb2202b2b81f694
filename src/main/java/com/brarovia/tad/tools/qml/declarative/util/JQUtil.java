/*
 * Converts between ByteBuffer bytes and Java objects by reflection. deserialize builds the five JQ
 * value types straight from the buffer. For any other class it creates an instance and fills each
 * JQType-annotated field in getDeclaredFields order, recursing for nested objects and collection
 * elements. serialize walks the same shapes in the same order, so the two stay compatible only
 * while field order and collection prefixes match. Sets and lists carry a 32-bit element count,
 * and maps carry twice their entry count.
 */
package com.brarovia.tad.tools.qml.declarative.util;

import com.brarovia.tad.tools.qml.declarative.annotation.JQOptional;
import com.brarovia.tad.tools.qml.declarative.annotation.JQType;
import com.brarovia.tad.tools.qml.declarative.types.JQAsciiString;
import com.brarovia.tad.tools.qml.declarative.types.JQBool;
import com.brarovia.tad.tools.qml.declarative.types.JQUInt32;
import com.brarovia.tad.tools.qml.declarative.types.JQUInt64;
import com.brarovia.tad.tools.qml.declarative.types.JQUTFString;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Miscellaneous utility methods 
 */
public final class JQUtil {
	
	/* Null-safe helpers: values read from QML may be null, so null values are handled smoothly.
	 */
	
	public static <T> boolean equals(T a, T b) {
		// The identity check also covers two nulls, so equals(null, null) is true.
		if (a == b)
	        return true;

	    // With a null and b non-null the result is false; otherwise b may be null and a.equals
	    // decides.
	    return (a != null) ? a.equals(b) : false;
	}
	
	public static int hashCode(Object obj) {
		// Null hashes to 0, consistent with two nulls being equal above.
		return ( (obj != null) ? obj.hashCode() : 0 );
	}

	public static Object toString(Object obj) {
		// Null yields the literal text "null"; every result is a String despite the Object return
		// type.
		return ( (obj != null) ? obj.toString() : "null" );
	}

	/**
	 * Consumes bytes from the buffer's current position, so successive calls read successive
	 * values.
	 */
	public static <T> T deserialize(ByteBuffer buffer, Class<T> clazz) {
		if (clazz == null) {
			throw new IllegalArgumentException("Clazz could not be null");
		}

		// A non-null result means clazz was a JQ value type and needs no reflection.
		T result = readPrimitiveSubtype(buffer, clazz);
		if (result != null) {
			return result;
		}
		
		// Requires a public zero-argument constructor; any reflection or read failure is rethrown
		// below as IllegalStateException.
		try {
			//instantiate through the public zero-argument constructor
			Constructor<T> constructor = clazz.getConstructor();
			if (constructor != null) {
				constructor.setAccessible(true);
				result = constructor.newInstance();

			} else {
				result = clazz.newInstance();
			}
			
			Field[] fields = clazz.getDeclaredFields();
			for (Field field : fields) {
				JQType annotation = field.getAnnotation(JQType.class);
				if (annotation == null) {
					continue; //skip
				}

				JQOptional opt = field.getAnnotation(JQOptional.class);
				if (opt != null) {
					//is the buffer already empty?
					if (buffer.remaining() == 0) {
						break; //nothing left to read, the remaining fields stay unset
					}
				}

				Class elementType = (annotation != null) ? annotation.elementType() : field.getClass();
				Class fieldType = field.getType();
				
				field.setAccessible(true); //so we can set even non public fields
				
				// Exact type equality is used, so a field declared as HashSet goes to the
				// nested-object branch instead.
				if (fieldType == Set.class) {
					//get size
					int size = JQUInt32.build(buffer).intValue();
					// The capacity is capped by the remaining bytes, e.g. a count of 1000000 with
					// 40 bytes left allocates 40 slots.
					Set setResult = new HashSet(initialCapacity(size, buffer));
					for (int idx=0; idx<size; idx++) {
						setResult.add(deserialize(buffer, elementType)); 
					}
					field.set(result, setResult);
				} else if (fieldType == List.class) {
					//get size
					int size = JQUInt32.build(buffer).intValue();
					List listResult = new ArrayList(initialCapacity(size, buffer));					
					for (int idx=0; idx<size; idx++) {
						listResult.add(deserialize(buffer, elementType)); 
					}
					field.set(result, listResult);
				} else if (fieldType == Map.class) {
					//get size (counts keys and values)
					int size = JQUInt32.build(buffer).intValue();
					Map mapResult = new HashMap(initialCapacity(size / 2, buffer));					
					for (int idx=0; idx<size / 2; idx++) {
						// The key is read before its value, matching serialize's write order.
						Object key = deserialize(buffer, elementType);
						mapResult.put(key, deserialize(buffer, elementType)); 
					}
					field.set(result, mapResult);
				} else  if (fieldType == JQAsciiString.class) {
					field.set(result, JQAsciiString.build(buffer));
				} else  if (fieldType == JQUTFString.class) {
					field.set(result, JQUTFString.build(buffer));
				} else  if (fieldType == JQUInt32.class) {
					field.set(result, JQUInt32.build(buffer));
				} else  if (fieldType == JQUInt64.class) {
					field.set(result, JQUInt64.build(buffer));
				} else  if (fieldType == JQBool.class) {
					field.set(result, JQBool.build(buffer));
				} else {
					field.set(result, deserialize(buffer, elementType));
				}
			} 

		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException("Could not deserialize message", e);
		} 
		
		return result;
	}

	public static void serialize(ByteBuffer buffer, Object obj, Class<?> clazz) {
		// JQ value types match by exact class, while collections below match any implementing
		// class.
		if (clazz == JQAsciiString.class) {
			buffer.put(((JQAsciiString)obj).getBytes());
		} else  if (clazz == JQUTFString.class) {
			buffer.put(((JQUTFString)obj).getBytes());
		} else  if (clazz == JQUInt32.class) {
			buffer.put(((JQUInt32)obj).toBytes());
		} else  if (clazz == JQUInt64.class) {
			buffer.put(((JQUInt64)obj).toBytes());
		} else  if (clazz == JQBool.class) {
			buffer.put(((JQBool)obj).toBytes());
		} else  if (Set.class.isAssignableFrom(clazz)) {
			// The count is written as a signed 4-byte int, which the reader takes back through
			// JQUInt32.
			buffer.putInt(((Set)obj).size()); //add size
			for (Object elem : (Set)obj) {
				serialize(buffer, elem, elem.getClass()); 
			}
		} else  if (List.class.isAssignableFrom(clazz)) {
			buffer.putInt(((List)obj).size()); //add size
			for (Object elem : (List)obj) {
				serialize(buffer, elem, elem.getClass()); 
			}
		} else  if (Map.class.isAssignableFrom(clazz)) {
			// Doubling the entry count mirrors the reader halving it, e.g. 2 entries write 4.
			buffer.putInt(((Map)obj).size() * 2); //add size (counts keys and values)
			for (Map.Entry<?,?> entry : ((Map<?,?>) obj).entrySet()) {
			    serialize(buffer, entry.getKey(), entry.getKey().getClass());
			    serialize(buffer, entry.getValue(), entry.getValue().getClass());
			}
		} else {
			Field[] fields = clazz.getDeclaredFields();
			for (Field field : fields) {
				try {
					JQType annotation = field.getAnnotation(JQType.class);
					if (annotation != null) {
						Object newObj;
						field.setAccessible(true); //so we can read even non public fields
						newObj = field.get(obj);

						//If object has not been constructed, then just skip
						if (newObj != null) {
							serialize(buffer, newObj, newObj.getClass());
						}				
					}
				} catch (Exception e) {
					throw new IllegalStateException("Could not serialize field " + field.getName() + " value " + obj, e);
				} 
			}
		}
	}
	
	private static int initialCapacity(int size, ByteBuffer buffer) {
		// Math.max guards against a negative count, e.g. a stored count above Integer.MAX_VALUE
		// narrows negative and yields capacity 0.
		return Math.max(0, Math.min(size, buffer.remaining()));
	}
	
	private static <T> T readPrimitiveSubtype(ByteBuffer buffer, Class<T> clazz) {
		if (clazz == JQAsciiString.class) {
			return (T)JQAsciiString.build(buffer);
		} 
		
		if (clazz == JQUTFString.class) {
			return (T)JQUTFString.build(buffer);
		} 
		
		if (clazz == JQUInt32.class) {
			return (T)JQUInt32.build(buffer);
		} 
		
		if (clazz == JQUInt64.class) {
			return (T)JQUInt64.build(buffer);
		} 
		
		if (clazz == JQBool.class) {
			return (T)JQBool.build(buffer);
		} 
		
		// Null signals that clazz is not one of the five JQ value types.
		return null;
	}
}
