/*
 * Ordered request parameters kept as two parallel lists, where one index holds one pair; duplicate
 * names are all kept, and getValue returns the first one's value.
 */
package com.welvaren.net;

import java.util.ArrayList;

/**
 * Request parameters: name and value pairs, kept in the order they were added.
 */
public class WelvarenParameters {
	final ArrayList<String> keys = new ArrayList<String>();
	final ArrayList<String> values = new ArrayList<String>();

	public void add(String key, String value) {
		keys.add(key);
		values.add(value);
	}

	/** The value of the first pair with that name, or null. */
	public String getValue(String key) {
		int i = keys.indexOf(key);
		return i < 0 ? null : values.get(i);
	}
}
