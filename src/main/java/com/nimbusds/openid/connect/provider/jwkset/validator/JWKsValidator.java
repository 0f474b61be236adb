package com.nimbusds.openid.connect.provider.jwkset.validator;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;

/**
 * Validator of the JWK sets of the OpenID Connect OP and the OpenID Connect
 * Federation contexts.
 */
public final class JWKsValidator {


	/**
	 * OpenID Connect OP JWK set validator.
	 */
	public static final class OP {


		/**
		 * Validates the presence of the minimum required keys in an
		 * OpenID Connect OP JWK set: an active RSA signing key with
		 * its private part.
		 *
		 * @param jwkSet The JWK set. Must not be {@code null}.
		 *
		 * @throws JOSEException If a required key is missing.
		 */
		public static void validatePresenceOfMinimumRequiredKeys(final JWKSet jwkSet)
			throws JOSEException {

			requireActiveRSASigningKey(jwkSet);
		}


		/**
		 * Prevents instantiation.
		 */
		private OP() {}
	}


	/**
	 * OpenID Connect Federation JWK set validator.
	 */
	public static final class Federation {


		/**
		 * Validates the presence of the minimum required keys in an
		 * OpenID Connect Federation JWK set: an active RSA signing
		 * key with its private part.
		 *
		 * @param jwkSet The JWK set. Must not be {@code null}.
		 *
		 * @throws JOSEException If a required key is missing.
		 */
		public static void validatePresenceOfMinimumRequiredKeys(final JWKSet jwkSet)
			throws JOSEException {

			requireActiveRSASigningKey(jwkSet);
		}


		/**
		 * Prevents instantiation.
		 */
		private Federation() {}
	}


	/**
	 * Requires an RSA key in the specified JWK set that is for signing
	 * (use {@code sig} or not set), not revoked and has its private part.
	 *
	 * @param jwkSet The JWK set. Must not be {@code null}.
	 *
	 * @throws JOSEException If no such key is present.
	 */
	private static void requireActiveRSASigningKey(final JWKSet jwkSet)
		throws JOSEException {

		for (JWK jwk: jwkSet.getKeys()) {
			if ("RSA".equals(jwk.getKeyType())
				&& (jwk.getKeyUse() == null || "sig".equals(jwk.getKeyUse()))
				&& jwk.getKeyRevocation() == null
				&& jwk.isPrivate()) {
				return;
			}
		}
		throw new JOSEException("Missing required RSA signing key with private part");
	}


	/**
	 * Prevents instantiation.
	 */
	private JWKsValidator() {}
}
