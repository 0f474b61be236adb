package com.nimbusds.keystore;

/**
 * Exception indicating a static (non-generating) JWK set operation.
 */
public class StaticJWKSetException extends Exception {


	/**
	 * Creates a new exception for a static (non-generating) JWK set.
	 *
	 * @param context The &quot;use&quot; context. Must not be {@code null}.
	 */
	public StaticJWKSetException(final Context context) {
		// The message uses the upper-case enum name, e.g. "FEDERATION".
		super("The " + context.name() + " context is configured with a static and / or PKCS#11 JWK set, modifications are disabled");
	}
}
