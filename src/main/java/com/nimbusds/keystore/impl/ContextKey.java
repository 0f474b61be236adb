package com.nimbusds.keystore.impl;

import com.nimbusds.keystore.Context;
import com.nimbusds.tenants.manager.TID;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Key of a JWK set in the key store: its context and tenant.
 *
 * @param ctx      The context. Must not be {@code null}.
 * @param tenantID The tenant ID, {@code null} if none.
 */
public record ContextKey(Context ctx, @Nullable TID tenantID) {


	/**
	 * Returns a hash code that is the same in every JVM (unlike that of
	 * an enum), as Infinispan segments the stored keys by it.
	 */
	@Override
	public int hashCode() {

		return Objects.hash(ctx.name(), tenantID);
	}
}
