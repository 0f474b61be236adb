// Stand-in for the common library's configuration exception (unchecked).
package com.nimbusds.common.config;

public class ConfigurationException extends RuntimeException {

	public ConfigurationException(final String message) {
		super(message);
	}

	public ConfigurationException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
