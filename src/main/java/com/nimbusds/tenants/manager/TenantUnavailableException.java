package com.nimbusds.tenants.manager;

/**
 * Exception indicating a tenant that could not be resolved.
 */
public class TenantUnavailableException extends Exception {


	/**
	 * Creates a new tenant unavailable exception.
	 *
	 * @param message The message. Must not be {@code null}.
	 */
	public TenantUnavailableException(final String message) {
		super(message);
	}
}
