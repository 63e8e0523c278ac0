/*
 * Wraps one shared Jackson ObjectMapper to parse text into trees and to write maps, lists or beans
 * back to text or trees. Every write passes first through ordered, so the map keys "value" and
 * "label" lead the output. indexOf searches an array node by comparing element text, and parse
 * failures become null after being logged.
 */
package com.vtiger.apps.gvtigerpro.common;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * JSON helpers over Jackson. Maps are written with their "value" and "label" keys first, in that
 * order, because stored reference values are matched as text ({"value":…,"label":…}).
 */
public class JSON {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Parses JSON text.
	 * @return the parsed node, or null for null, empty or malformed text.
	 */
	public static JsonNode getJsonNode(String jsonText) {
		if (jsonText == null || jsonText.length() == 0) {
			return null;
		}
		try {
			return MAPPER.readTree(jsonText);
		} catch (IOException e) {
			// Malformed text is logged and returned as null, so callers cannot tell it apart from
			// empty input.
			Log.err("JSON.getJsonNode", "Invalid JSON text", e);
			return null;
		}
	}

	/**
	 * Converts a map, list, bean or node to a tree. Returns null for null.
	 */
	public static JsonNode toJsonNode(Object value) {
		return MAPPER.valueToTree(ordered(value));
	}

	/**
	 * Writes the value as compact JSON text. Returns null for null, so it is stored as SQL NULL.
	 */
	public static String toJSONString(Object value) {
		if (value == null) {
			return null;
		}
		try {
			return MAPPER.writeValueAsString(ordered(value));
		} catch (IOException e) {
			throw new IllegalArgumentException("Value cannot be written as JSON", e);
		}
	}

	/**
	 * @return the index of the first element of the array whose text equals <code>value</code>, or
	 *         -1 when there is none or the node is not an array.
	 */
	public static int indexOf(String value, JsonNode array) {
		if (array != null && array.isArray()) {
			for (int index = 0; index < array.size(); ++index) {
				// getValueAsText gives text for scalar nodes and null for objects and arrays, so
				// container elements never match; a number node 5 matches "5".
				String text = array.get(index).getValueAsText();
				if (text != null && text.equals(value)) {
					return index;
				}
			}
		}
		return -1;
	}

	/**
	 * Copies a map so that "value" and then "label" come before its other keys; anything else is
	 * returned as it is.
	 */
	private static Object ordered(Object value) {
		if (!(value instanceof Map)) {
			return value;
		}
		Map<?, ?> map = (Map<?, ?>) value;
		// The LinkedHashMap's insertion order is what puts "value" and then "label" first. The
		// remaining keys follow in the source map's own iteration order, and only the top-level
		// map is reordered, not nested ones.
		Map<Object, Object> result = new LinkedHashMap<Object, Object>();
		if (map.containsKey("value")) {
			result.put("value", map.get("value"));
		}
		if (map.containsKey("label")) {
			result.put("label", map.get("label"));
		}
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			if (!result.containsKey(entry.getKey())) {
				result.put(entry.getKey(), entry.getValue());
			}
		}
		return result;
	}
}
