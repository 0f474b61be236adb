package com.nimbusds.keystore;

/**
 * JWK kid not found exception.
 */
public class JWKIDNotFoundException extends Exception {


	/**
	 * Creates a new exception.
	 */
	public JWKIDNotFoundException() {
		// KeyStore.remove throws this when no JWK in the context has the given kid.
		super("JWK kid (key ID) not found");
	}
}
