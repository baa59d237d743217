/*
 * Gives typed read and write access to the preferences map returned by TIMain. Each getValue
 * overload fetches the raw object and falls back to the caller's default when the key is absent or
 * the stored value has a different type. setValue stores into the same map and can trigger
 * TIMain.savePreferences.
 */
package com.meldevik.util;

import com.meldevik.external.TIMain;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

public class UserPreferences {

	public static Object getValue( String key) {
		return TIMain.getUserPreferences().get(key);
	}

	/**
	 * Any non-null value is converted with toString, so a stored Integer 5 yields "5" rather than
	 * def.
	 */
	public static String getValue( String key, String def) {		
		Object asObj = getValue(key);
		if (null == asObj)
			return def;
		return asObj.toString();
	}

	public static double getValue( String key, double def) {		
		Object asObj = getValue(key);
		if (null == asObj)
			return def;
		// No numeric widening happens here: a stored Integer 3 returns def, not 3.0.
		if ( asObj instanceof Double)
			return (double)asObj;
		return def;
	}

	public static int getValue( String key, int def) {
		Object asObj = getValue(key);
		if (null == asObj)
			return def;
		if ( asObj instanceof Integer)
			return (int)asObj;
		return def;
	}

	public static boolean getValue( String key, boolean def) {
		Object asObj = getValue(key);
		if (null == asObj)
			return def;
		if ( asObj instanceof Boolean)
			return (boolean)asObj;
		return def;
	}

	public static Font getValue( String key, Font def) {
		Object asObj = getValue(key);
		if (null == asObj)
			return def;
		if ( asObj instanceof Font)
			return (Font)asObj;
		return def;
	}

	public static List<String> getValue( String key, List<String> def) {
		Object asObj = getValue(key);
		if (null == asObj)
			return def;
		// Only the List type is checked; the element type is an unchecked cast.
		if ( asObj instanceof List<?>)
			return (List<String>)asObj;
		return def;
	}

	public static void setValue( String key, Object newValue, boolean notifyImmediately)
	{
		TIMain.getUserPreferences().put(key, newValue);
		if ( notifyImmediately) {
			TIMain.savePreferences();
		}
	}

	/**
	 * This shorthand always saves right away by passing true.
	 */
	static void setValue( String key, Object newValue) 
	{
		setValue(key, newValue, true);
	}

	/**
	 * A new list is built on each call, so callers can change it without affecting later calls.
	 */
	public static List<String> getDefaultOddsmakerList() {
		List<String> def = new ArrayList<String>();
		def.add("D_Symbol");
		def.add("D_Type");
		def.add("D_Time");
		def.add("D_Desc");
		return def;
	}


}
