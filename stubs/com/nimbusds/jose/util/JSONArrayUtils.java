// Stand-in for the JOSE library's JSON array utilities: only the members this project calls.
package com.nimbusds.jose.util;

import java.text.ParseException;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.parser.JSONParser;

public final class JSONArrayUtils {


	// JSON integers come back as Long.
	public static List<Object> parse(final String s)
		throws ParseException {

		Object o;
		try {
			o = new JSONParser(JSONObjectUtils.PARSER_MODE).parse(s);
		} catch (net.minidev.json.parser.ParseException e) {
			throw new ParseException("Invalid JSON: " + e.getMessage(), 0);
		}
		if (o instanceof JSONArray jsonArray) {
			return jsonArray;
		}
		throw new ParseException("JSON entity is not an array", 0);
	}


	private JSONArrayUtils() {}
}
