package com.nimbusds.keystore;

/**
 * Option indicating all active keys in the present JWK set must be revoked
 * as compromised before a new JWK set is generated.
 */
public class RevokeAllActiveKeysAsCompromised implements Option {


	/**
	 * The singleton.
	 */
	public static final RevokeAllActiveKeysAsCompromised INSTANCE = new RevokeAllActiveKeysAsCompromised();


	/**
	 * Prevent outside instantiation.
	 */
	private RevokeAllActiveKeysAsCompromised() {}
}
