package com.nimbusds.keystore;

/**
 * Option indicating no Edwards-Curve signer key must be included in the newly
 * generated (rotated) JWK set.
 */
public class NoEdDSAKey implements Option {


	/**
	 * The singleton.
	 */
	public static final NoEdDSAKey INSTANCE = new NoEdDSAKey();


	/**
	 * Prevent outside instantiation.
	 */
	private NoEdDSAKey() {}
}
