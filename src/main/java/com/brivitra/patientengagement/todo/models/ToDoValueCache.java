package com.brivitra.patientengagement.todo.models;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A utility Cache for ToDo to store transient values in memory across the UI
 */
public final class ToDoValueCache {

	/**
	 * Static and unsynchronized: one process-wide cache, shared by all callers and threads.
	 */
	private static Map<String, Object> entries = new HashMap<>();
	private static String ownerKey;

	/**
	 * Writing with a different owner clears all entries before storing and takes ownership. Keys
	 * are uppercased with the US locale, so lookups ignore case. Returns true when an existing
	 * value was replaced.
	 */
	public static boolean putValue(String key, Object value, String owner) {
		// Clear Cache if from different owner
		if (ownerKey != null && !ownerKey.equals(owner)) {
			clear();
		}
		ownerKey = owner;
		return entries.put(key.toUpperCase(Locale.US), value) != null;
	}

	public static void clear() {
		entries.clear();
	}

	public static Object getValue(String key, String owner) {
		// Only return value from the correct owner
		if (ownerKey != null && !ownerKey.equals(owner)) {
			clear();
			return null;
		}
		return entries.get(key.toUpperCase(Locale.US));
	}

}
