/*
 * String constants naming properties and arguments; the first two use their own names as values,
 * while the rest map to lowercase keys.
 */
package com.brarovia.tad.tools.qml.declarative.constants;

public class IConstants
{
	//Properties
	public static final String PROP_SOURCE_LOCATOR = "PROP_SOURCE_LOCATOR";
	public static final String PROP_DSF_SESSION = "PROP_DSF_SESSION";
	
	/**
	 * Match on these values rather than on the constant names, because the two differ here.
	 */
	public static final String ARGUMENT_MAP = "argument_map";
	public static final String DECLARATIVE_SESSION = "declarative_session";
	public static final String PROP_LAUNCH_TYPE = "launch_type";
	public static final String PROP_UIA_RESOLVER = "uia_resolver";
	public static final String PROP_UIA_SELECTOR = "uia_selectors";

}
