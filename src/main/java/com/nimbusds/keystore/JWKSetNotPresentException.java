package com.nimbusds.keystore;

/**
 * Exception thrown when a current JWK set must be present to perform an
 * operation, but no such (active) JWK set exists.
 */
public class JWKSetNotPresentException extends Exception {


	/**
	 * Creates a new exception for a missing JWK set.
	 */
	public JWKSetNotPresentException() {
		// Thrown by rotate, revokeAllAsCompromised and remove when the context has no active JWK
		// set.
		super("A current JWK set must be present");
	}
}
