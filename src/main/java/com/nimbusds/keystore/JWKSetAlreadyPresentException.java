package com.nimbusds.keystore;

/**
 * Exception indicating an already present JWK set (use the rotation method
 * instead).
 */
public class JWKSetAlreadyPresentException extends Exception {


	/**
	 * Creates a new exception for an already present JWK set.
	 *
	 * @param context The &quot;use&quot; context for which an active JWK set
	 *                is already present in the key store. Must not be
	 *                {@code null}.
	 */
	public JWKSetAlreadyPresentException(final Context context) {
		// The message uses the upper-case enum name, e.g. "OP", not the lower-case toString()
		// form.
		super("An active JWK set for the " + context.name() + " context is already present in the keystore");
	}
}
