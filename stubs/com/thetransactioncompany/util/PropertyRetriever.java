// Stand-in for the property utility library's typed property retriever.
package com.thetransactioncompany.util;

import java.util.Properties;

public class PropertyRetriever {

	private final Properties props;

	private final boolean trim;

	// The flag trims the values before they are parsed.
	public PropertyRetriever(final Properties props, final boolean trim) {
		this.props = props;
		this.trim = trim;
	}

	public Properties getProperties() {
		return props;
	}

	public String getOptString(final String key, final String def) {
		String value = props.getProperty(key);
		if (value == null) {
			return def;
		}
		return trim ? value.trim() : value;
	}

	public String getString(final String key)
		throws PropertyParseException {
		String value = getOptString(key, null);
		if (value == null || value.isBlank()) {
			throw new PropertyParseException("Missing property", key);
		}
		return value;
	}

	public int getOptInt(final String key, final int def)
		throws PropertyParseException {
		String value = getOptString(key, null);
		return value == null || value.isBlank() ? def : (int) parseLong(key, value, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	public long getLong(final String key)
		throws PropertyParseException {
		return parseLong(key, getString(key), Long.MIN_VALUE, Long.MAX_VALUE);
	}

	public boolean getOptBoolean(final String key, final boolean def)
		throws PropertyParseException {
		String value = getOptString(key, null);
		if (value == null || value.isBlank()) {
			return def;
		}
		if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
			return Boolean.parseBoolean(value);
		}
		throw new PropertyParseException("Invalid boolean property", key);
	}

	private static long parseLong(final String key, final String value, final long min, final long max)
		throws PropertyParseException {
		try {
			long l = Long.parseLong(value);
			if (l < min || l > max) {
				throw new PropertyParseException("Number out of range", key);
			}
			return l;
		} catch (NumberFormatException e) {
			throw new PropertyParseException("Invalid number property", key);
		}
	}
}
