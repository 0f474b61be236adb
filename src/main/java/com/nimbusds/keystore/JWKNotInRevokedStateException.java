package com.nimbusds.keystore;

/**
 * JWK not in revoked state exception.
 */
public class JWKNotInRevokedStateException extends Exception {


	/**
	 * Creates a new exception.
	 */
	public JWKNotInRevokedStateException() {
		// KeyStore.remove accepts only revoked JWKs; a JWK in any other state throws this.
		super("JWK must be in revoked state");
	}
}
