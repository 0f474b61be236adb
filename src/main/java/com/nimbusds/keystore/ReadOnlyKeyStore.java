package com.nimbusds.keystore;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.tenants.manager.TenantContext;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Read-only key store.
 */
public interface ReadOnlyKeyStore {


	/**
	 * Looks for a JWK set in the specified &quot;use&quot; context within
	 * the key store.
	 *
	 * @param context       The &quot;use&quot; status of the JWK set to look
	 *                      for. Must not be {@code null}.
	 * @param t             The tenant context for which to get a
	 *                      JWK set.
	 *
	 * @return The matching JWK set, {@code null} if none.
	 */
	@Nullable JWKSet get(final Context context, final TenantContext t);
}
