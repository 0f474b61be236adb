package com.nimbusds.keystore;

/**
 * Exception indicating a concurrent modification of the JWK set which caused
 * the current operation to fail.
 */
public class ConcurrentJWKSetModificationException extends Exception {


	/**
	 * Creates a new exception for concurrent JWK set modification.
	 */
	public ConcurrentJWKSetModificationException() {
		// The message tells the caller that retrying the operation may succeed.
		super("Concurrent JWK set modification, try again");
	}
}
