package com.nimbusds.openid.connect.provider.jwkset;

import com.nimbusds.jose.jwk.JWK;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.jcip.annotations.Immutable;

/**
 * Specification of the JWKs used by the server.
 */
public final class JWKsSpec {


	/**
	 * The supported RSA key bit sizes. 2048 is the default.
	 */
	public static final Set<Integer> SUPPORTED_RSA_KEY_BIT_SIZES = Collections.unmodifiableSortedSet(new TreeSet<>(List.of(2048, 3072, 4096)));


	/**
	 * Specification of the key store keys.
	 */
	public static final class KeyStore {


		/**
		 * Matcher of the key store AES encryption JWK: a 128 bit
		 * {@code oct} key with a key ID.
		 */
		public static final KeyMatcher KEY_MATCHER = new KeyMatcher();


		/**
		 * Prevents instantiation.
		 */
		private KeyStore() {}
	}


	/**
	 * Matcher of the key store AES encryption JWK.
	 */
	@Immutable
	public static final class KeyMatcher {


		/**
		 * Prevents outside instantiation.
		 */
		private KeyMatcher() {}


		/**
		 * Returns {@code true} if the specified JWK is a 128 bit
		 * {@code oct} key with a key ID.
		 *
		 * @param jwk The JWK. Must not be {@code null}.
		 *
		 * @return {@code true} if the JWK matches, else {@code false}.
		 */
		public boolean matches(final JWK jwk) {

			return "oct".equals(jwk.getKeyType())
				&& jwk.size() == 128
				&& jwk.getKeyID() != null
				&& ! jwk.getKeyID().isEmpty();
		}


		/**
		 * Names the required JWK properties.
		 */
		@Override
		public String toString() {

			return "kty=oct, size=128 bits, kid=present";
		}
	}


	/**
	 * Prevents instantiation.
	 */
	private JWKsSpec() {}
}
