/*
 * Keeps a static two-level map from intent id to named objects that lives only as long as the
 * process. Every method is static synchronized and locks on the class, so pushes and pops from
 * different threads see one consistent map.
 */
package com.vtiger.apps.gvtigerpro.common;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory hand-over of objects between activities, keyed by an intent's unique id (see
 * IntentEx) and a name. UIActivityController clears an activity's entries when it pauses.
 */
public class ObjReference {

	private static final Map<Long, Map<String, Object>> sReferences = new HashMap<Long, Map<String, Object>>();

	/** Stores a value under the id and key, replacing any earlier one. */
	public static synchronized void push(long uid, String key, Object value) {
		Map<String, Object> values = sReferences.get(uid);
		if (values == null) {
			values = new HashMap<String, Object>();
			sReferences.put(uid, values);
		}
		values.put(key, value);
	}

	/**
	 * Removes and returns the value stored under the id and key.
	 * @return the value, or null when there is none
	 */
	public static synchronized Object pop(long uid, String key) {
		Map<String, Object> values = sReferences.get(uid);
		if (values == null) {
			return null;
		}
		Object value = values.remove(key);
		// Dropping the emptied inner map stops ids whose values were all popped from piling up in
		// the outer map.
		if (values.isEmpty()) {
			sReferences.remove(uid);
		}
		return value;
	}

	/** Drops every value stored under the id. */
	public static synchronized void clear(long uid) {
		sReferences.remove(uid);
	}
}
