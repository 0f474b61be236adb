package com.nimbusds.keystore;

/**
 * Exception indicating an invalid JWK set for import.
 */
public class InvalidJWKSetException extends Exception {


	/**
	 * Creates a new exception for an invalid JWK set.
	 *
	 * @param message The error message, must not be {@code null}.
	 * @param cause   The cause, {@code null} if not specified.
	 */
	public InvalidJWKSetException(final String message, final Throwable cause) {

		// The cause is kept so that the underlying parse or validation failure stays visible.
		super(message, cause);
	}
}
