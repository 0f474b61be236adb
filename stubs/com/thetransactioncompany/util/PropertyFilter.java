// Stand-in for the property utility library's filter.
package com.thetransactioncompany.util;

import java.util.Properties;

public final class PropertyFilter {

	// Returns the properties whose names start with the prefix.
	public static Properties filterWithPrefix(final String prefix, final Properties props) {
		Properties filtered = new Properties();
		for (String name: props.stringPropertyNames()) {
			if (name.startsWith(prefix)) {
				filtered.setProperty(name, props.getProperty(name));
			}
		}
		return filtered;
	}

	private PropertyFilter() {}
}
