package com.brarovia.tad.tools.qml.declarative.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a field of a JQ structure that is read and written by JQUtil
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JQType {
	/** The type of the field, or of its elements for lists, sets and maps */
	Class elementType();
}
