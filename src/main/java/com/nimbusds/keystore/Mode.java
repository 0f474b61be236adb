package com.nimbusds.keystore;

/**
 * Key store mode for a JWK set context.
 */
public enum Mode {


	/**
	 * Static JWK set from the configuration.
	 */
	STATIC,


	/**
	 * JWKs from a PKCS#11 module.
	 */
	PKCS11,


	/**
	 * JWKs from a PKCS#11 module followed by a static JWK set from the
	 * configuration.
	 */
	PKCS11_WITH_STATIC,


	/**
	 * Generated or imported JWK set kept in the store.
	 */
	STORED;


	/**
	 * Infers the key store mode for the specified context.
	 *
	 * @param ctx    The context. Must not be {@code null}.
	 * @param config The tenant configuration. Must not be {@code null}.
	 *
	 * @return The key store mode.
	 */
	public static Mode infer(final Context ctx, final TenantConfiguration config) {

		boolean pkcs11 = config.pkcs11.get(ctx).isPKCS11Enabled();
		boolean staticSet = config.staticJWKSet.get(ctx) != null;

		if (pkcs11) {
			return staticSet ? PKCS11_WITH_STATIC : PKCS11;
		}

		return staticSet ? STATIC : STORED;
	}


	/**
	 * Returns {@code true} if the mode prevents modifications of the JWK
	 * set (generation, import, rotation, revocation, removal).
	 *
	 * @return {@code true} if modifications are prevented.
	 */
	public boolean preventsModifications() {

		return this != STORED;
	}


	/**
	 * Returns {@code true} if the mode includes JWKs from a PKCS#11
	 * module.
	 *
	 * @return {@code true} if PKCS#11 JWKs are included.
	 */
	public boolean includesPKCS11() {

		return this == PKCS11 || this == PKCS11_WITH_STATIC;
	}
}
