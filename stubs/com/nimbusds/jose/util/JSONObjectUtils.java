// Stand-in for the JOSE library's JSON object utilities: only the members this project calls.
package com.nimbusds.jose.util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

import org.checkerframework.checker.nullness.qual.Nullable;

public final class JSONObjectUtils {


	// Strict RFC 4627 parsing, with every JSON integer returned as a Long.
	static final int PARSER_MODE = JSONParser.MODE_RFC4627 & ~JSONParser.USE_INTEGER_STORAGE;


	public static Map<String,Object> newJSONObject() {

		return new JSONObject();
	}


	public static Map<String,Object> parse(final String s)
		throws ParseException {

		Object o;
		try {
			o = new JSONParser(PARSER_MODE).parse(s);
		} catch (net.minidev.json.parser.ParseException e) {
			throw new ParseException("Invalid JSON: " + e.getMessage(), 0);
		}
		if (o instanceof JSONObject jsonObject) {
			return jsonObject;
		}
		throw new ParseException("JSON entity is not an object", 0);
	}


	// Null when the member is absent or null.
	@SuppressWarnings("unchecked")
	public static @Nullable Map<String,Object> getJSONObject(final Map<String,Object> o, final String key)
		throws ParseException {

		Object value = o.get(key);
		if (value == null) {
			return null;
		}
		if (value instanceof Map) {
			return (Map<String,Object>) value;
		}
		throw new ParseException("JSON object member " + key + " is not a JSON object", 0);
	}


	// ParseException when the member is absent or not an array of JSON objects.
	@SuppressWarnings("unchecked")
	public static List<Map<String,Object>> getJSONObjectArray(final Map<String,Object> o, final String key)
		throws ParseException {

		if (! (o.get(key) instanceof List<?> list)) {
			throw new ParseException("Missing or invalid JSON array member " + key, 0);
		}
		List<Map<String,Object>> objects = new ArrayList<>(list.size());
		for (Object item: list) {
			if (! (item instanceof Map)) {
				throw new ParseException("JSON array member " + key + " has an item that is not a JSON object", 0);
			}
			objects.add((Map<String,Object>) item);
		}
		return objects;
	}


	public static String toJSONString(final Map<String,?> o) {

		return JSONObject.toJSONString(o);
	}


	private JSONObjectUtils() {}
}
