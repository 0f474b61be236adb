package com.nimbusds.keystore.util;

import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyRevocation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * JWK set utilities.
 */
public final class JWKSetUtils {


	/**
	 * Merges the specified JWK sets.
	 *
	 * @param first  The first JWK set, {@code null} if none.
	 * @param second The second JWK set, {@code null} if none.
	 *
	 * @return The JWKs of the first set followed by those of the second.
	 */
	public static JWKSet merge(final @Nullable JWKSet first, final @Nullable JWKSet second) {

		List<JWK> keys = new ArrayList<>();
		if (first != null) {
			keys.addAll(first.getKeys());
		}
		if (second != null) {
			keys.addAll(second.getKeys());
		}
		return new JWKSet(keys);
	}


	/**
	 * Returns the JWKs of the updated set whose key ID is not in the
	 * original set.
	 *
	 * @param original The original JWK set. Must not be {@code null}.
	 * @param updated  The updated JWK set. Must not be {@code null}.
	 *
	 * @return The JWKs new in the updated set.
	 */
	public static JWKSet difference(final JWKSet original, final JWKSet updated) {

		List<JWK> keys = new ArrayList<>();
		for (JWK jwk: updated.getKeys()) {
			if (original.getKeyByKeyId(jwk.getKeyID()) == null) {
				keys.add(jwk);
			}
		}
		return new JWKSet(keys);
	}


	/**
	 * Revokes all active (not yet revoked) JWKs in the specified set as
	 * compromised.
	 *
	 * @param jwkSet         The JWK set. Must not be {@code null}.
	 * @param revocationTime The revocation time. Must not be {@code null}.
	 *
	 * @return The JWK set with all JWKs revoked.
	 */
	public static JWKSet revokeAllActiveAsCompromised(final JWKSet jwkSet, final Date revocationTime) {

		List<JWK> keys = new ArrayList<>();
		for (JWK jwk: jwkSet.getKeys()) {
			if (jwk.getKeyRevocation() == null) {
				keys.add(jwk.toRevokedJWK(new KeyRevocation(revocationTime, KeyRevocation.Reason.COMPROMISED)));
			} else {
				keys.add(jwk);
			}
		}
		return new JWKSet(keys);
	}


	/**
	 * Removes the JWK with the specified key ID.
	 *
	 * @param jwkSet The JWK set. Must not be {@code null}.
	 * @param kid    The key ID. Must not be {@code null}.
	 *
	 * @return The JWK set without the JWK.
	 */
	public static JWKSet removeJWKWithID(final JWKSet jwkSet, final String kid) {

		List<JWK> keys = new ArrayList<>(jwkSet.getKeys());
		keys.removeIf(jwk -> kid.equals(jwk.getKeyID()));
		return new JWKSet(keys);
	}


	/**
	 * Keeps only the JWKs from a PKCS#11 key store.
	 *
	 * @param jwkSet The JWK set. Must not be {@code null}.
	 *
	 * @return The PKCS#11 JWKs.
	 */
	public static JWKSet pkcs11Only(final JWKSet jwkSet) {

		List<JWK> keys = new ArrayList<>(jwkSet.getKeys());
		keys.removeIf(jwk -> jwk.getKeyStore() == null);
		return new JWKSet(keys);
	}


	/**
	 * Prevents instantiation.
	 */
	private JWKSetUtils() {}
}
