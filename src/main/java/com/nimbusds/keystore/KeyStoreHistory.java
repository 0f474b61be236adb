package com.nimbusds.keystore;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.tenants.manager.TenantContext;

import java.util.function.BiConsumer;

/**
 * Key store history.
 */
public interface KeyStoreHistory {


	/**
	 * Passes each time-stamped JWK set in the history of the specified
	 * context to the specified consumer.
	 *
	 * @param context    The &quot;use&quot; context. Must not be
	 *                   {@code null}.
	 * @param biConsumer The consumer of the time-stamped context and JWK
	 *                   set. Must not be {@code null}.
	 * @param t          The tenant context for which to get the history.
	 */
	void getHistory(final Context context, final BiConsumer<TimeStampedContext, JWKSet> biConsumer, final TenantContext t);
}
