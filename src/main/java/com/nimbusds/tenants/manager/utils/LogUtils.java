package com.nimbusds.tenants.manager.utils;

import com.nimbusds.tenants.manager.TID;
import com.nimbusds.tenants.manager.TenantContext;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Tenant log utilities.
 */
public final class LogUtils {


	/**
	 * Returns the log prefix for the specified tenant context.
	 *
	 * @param tenantCtx The tenant context. Must not be {@code null}.
	 *
	 * @return The log prefix, empty for a single-tenant deployment.
	 */
	public static String log(final TenantContext tenantCtx) {
		return log(tenantCtx.getTenantID());
	}


	/**
	 * Returns the log prefix for the specified tenant ID.
	 *
	 * @param tid The tenant ID, {@code null} for a single-tenant
	 *            deployment.
	 *
	 * @return The log prefix, e.g. {@code [tid=t1]}, empty if the tenant
	 *         ID is {@code null}.
	 */
	public static String log(final @Nullable TID tid) {
		return tid != null ? "[tid=" + tid + "]" : "";
	}


	/**
	 * Prevents instantiation.
	 */
	private LogUtils() {}
}
