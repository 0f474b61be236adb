package com.nimbusds.keystore;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Key store.
 */
public interface KeyStore extends ReadOnlyKeyStore {


	/**
	 * Looks for a JWK set in the specified &quot;use&quot; context within
	 * the key store, and optionally generates a new one if one is not found.
	 *
	 * @param context       The &quot;use&quot; status of the JWK set to
	 *                      look for. Must not be {@code null}.
	 * @param generate      If {@code true} the key store may generate a new
	 *                      JWK set if one in the specified &quot;use&quot;
	 *                      context is not present. If {@code false} the key
	 *                      store may attempt to find the most relevant
	 *                      alternate key if that is configured, otherwise
	 *                      return {@code null}.
	 * @param t             The tenant context for which to look for a
	 *                      JWK set.
	 *
	 * @return The matching JWK set, {@code null} if none.
	 */
	@Nullable JWKSet peek(final Context context, final boolean generate, final TenantContext t);


	/**
	 * Looks for a JWK set in the specified &quot;use&quot; context within
	 * the key store, and generates a new one if one is not found.
	 *
	 * @param context       The &quot;use&quot; status of the JWK set to
	 *                      look for. Must not be {@code null}.
	 * @param t             The tenant context for which to look for a
	 *                      JWK set.
	 *
	 * @return The matching JWK set, {@code null} if none.
	 */
	default @Nullable JWKSet peek(final Context context, final TenantContext t) {

		// Always passes generate as true, so this lookup can create and store a new JWK set as a
		// side effect. Callers that must not write should use peek(context, false, t) or
		// get(context, t) instead. The result may still be null, because the three-argument
		// contract only permits generation and does not guarantee it. The tenant context selects
		// which key store contents are read or written, so the same context value can yield
		// different sets for different tenants.
		return peek(context, true, t);
	}


	/**
	 * Generates a new JWK set within the &quot;use&quot; context in the
	 * key store and returns it. Note that this method does not rotate
	 * (replace) an existing JWK set. To rotate, first load the existing JWK
	 * set in the appropriate &quot;use&quot; context, and then use
	 * {@link #rotate}.
	 *
	 * @param context The &quot;use&quot; status. Must not be {@code null}.
	 * @param options The generation options. May be empty.
	 * @param t       The tenant context for which to generate a JWK set.
	 *
	 * @return The generated JWK set.
	 *
	 * @throws StaticJWKSetException       If the &quot;use&quot; context is
	 *                                     configured with a static (non-generating) JWK
	 *                                     set, or the JWK set is provided by a PKCS#11
	 *                                     module.
	 * @throws JWKSetAlreadyPresentException If an active JWK set is already present for
	 *                                     the specified &quot;use&quot; context in the
	 *                                     key store.
	 */
	JWKSet generate(final Context context, final Set<Option> options, final TenantContext t)
		throws StaticJWKSetException, JWKSetAlreadyPresentException;


	/**
	 * Validates and imports a JWK set into the key store.
	 *
	 * @param context The &quot;use&quot; context. Must not be {@code null}.
	 * @param jwkSet  The JWK set to validate and import. Must not be
	 *                {@code null}.
	 * @param t       The tenant context for which to import a JWK set.
	 *
	 * @throws StaticJWKSetException       If the &quot;use&quot; context is
	 *                                     configured with a static (non-generating) JWK
	 *                                     set, or the JWK set is provided by a PKCS#11
	 *                                     module.
	 * @throws InvalidJWKSetException         If the JWK set failed payload or
	 *                                     structure validation.
	 * @throws JWKSetAlreadyPresentException If an active JWK set is already present for
	 *                                     the specified &quot;use&quot; context in the
	 *                                     key store.
	 */
	void validateAndImport(final Context context, final JWKSet jwkSet, final TenantContext t)
		throws StaticJWKSetException, InvalidJWKSetException, JWKSetAlreadyPresentException;


	/**
	 * Rotates the JWK set in the specified &quot;use&quot; context.
	 *
	 * @param context The &quot;use&quot; status. Must not be {@code null}.
	 * @param options The rotation options. May be empty.
	 * @param t       The tenant context for which to rotate a JWK set.
	 *
	 * @return The rotated JWK set.
	 *
	 * @throws StaticJWKSetException       If the &quot;use&quot; context is
	 *                                     configured with a static (non-generating) JWK
	 *                                     set, or the JWK set is provided by a PKCS#11
	 *                                     module.
	 * @throws JWKSetNotPresentException   If a current JWK set for the
	 *                                     specified &quot;use&quot; context is not present.
	 * @throws ConcurrentJWKSetModificationException If the JWK set was concurrently modified
	 *                                          during the rotation attempt.
	 */
	JWKSet rotate(final Context context, final Set<Option> options, final TenantContext t)
		throws StaticJWKSetException, JWKSetNotPresentException, ConcurrentJWKSetModificationException;


	/**
	 * Revokes all active keys in the specified &quot;use&quot; context as
	 * compromised. If JWKs with published ID tokens are revoked this way
	 * the tokens won't be verifiable by their consumers so the action
	 * should be used with extreme care and only when all possibly
	 * compromised ID token signer JWKs cannot be accounted for.
	 *
	 * @param context The &quot;use&quot; context. Must not be {@code null}.
	 * @param t       The tenant context for which to revoke.
	 *
	 * @throws StaticJWKSetException       If the &quot;use&quot; context is
	 *                                     configured with a static (non-generating) JWK
	 *                                     set, or the JWK set is provided by a PKCS#11
	 *                                     module.
	 * @throws JWKSetNotPresentException   If there's no active (current) JWK
	 *                                     set for the specified &quot;use&quot; context.
	 */
	void revokeAllAsCompromised(final Context context, final TenantContext t)
		throws StaticJWKSetException, JWKSetNotPresentException;


	/**
	 * Removes the JWK with the specified key ID from the specified
	 * &quot;use&quot; context.
	 *
	 * @param context The &quot;use&quot; context. Must not be {@code null}.
	 * @param kid     The key ID of the JWK to remove. Must not be
	 *                {@code null}.
	 * @param t       The tenant context for which to remove a JWK.
	 *
	 * @throws StaticJWKSetException       If the &quot;use&quot; context is
	 *                                     configured with a static (non-generating) JWK
	 *                                     set, or the JWK set is provided by a PKCS#11
	 *                                     module.
	 * @throws JWKSetNotPresentException   If a JWK set for the specified
	 *                                     &quot;use&quot; context is not present.
	 * @throws JWKIDNotFoundException         If a JWK with the specified ID (kid)
	 *                                     was not found.
	 * @throws JWKNotInRevokedStateException  If the JWK state is not revoked.
	 * @throws ConcurrentJWKSetModificationException If the JWK set was concurrently modified
	 *                                          during the removal attempt.
	 */
	void remove(final Context context, final String kid, final TenantContext t)
		throws StaticJWKSetException, JWKSetNotPresentException, JWKIDNotFoundException,
		       JWKNotInRevokedStateException, ConcurrentJWKSetModificationException;
}
