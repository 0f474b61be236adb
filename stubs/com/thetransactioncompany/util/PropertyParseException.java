// Stand-in for the property utility library's parse exception.
package com.thetransactioncompany.util;

public class PropertyParseException extends Exception {

	private final String propertyKey;

	public PropertyParseException(final String message, final String propertyKey) {
		super(message);
		this.propertyKey = propertyKey;
	}

	public String getPropertyKey() {
		return propertyKey;
	}
}
