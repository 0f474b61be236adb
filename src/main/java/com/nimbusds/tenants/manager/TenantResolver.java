package com.nimbusds.tenants.manager;

import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Resolves the tenant context of a request.
 */
@ThreadSafe
public class TenantResolver {


	/**
	 * The single tenant context, {@code null} for a multi-tenant
	 * deployment.
	 */
	private final @Nullable TenantContext singleTenant;


	/**
	 * The tenant contexts by tenant ID.
	 */
	private final Map<TID,TenantContext> byTenantID;


	/**
	 * The tenant contexts by issuer.
	 */
	private final Map<String,TenantContext> byIssuer;


	/**
	 * Creates a new tenant resolver for a single-tenant deployment.
	 *
	 * @param singleTenant The single tenant context. Must not be
	 *                     {@code null}.
	 */
	public TenantResolver(final TenantContext singleTenant) {
		this.singleTenant = singleTenant;
		byTenantID = Map.of();
		byIssuer = Map.of();
	}


	/**
	 * Creates a new tenant resolver for a multi-tenant deployment.
	 *
	 * @param byTenantID The tenant contexts by tenant ID. Must not be
	 *                   {@code null}.
	 * @param byIssuer   The tenant contexts by issuer. Must not be
	 *                   {@code null}.
	 */
	public TenantResolver(final Map<TID,TenantContext> byTenantID, final Map<String,TenantContext> byIssuer) {
		singleTenant = null;
		this.byTenantID = Map.copyOf(byTenantID);
		this.byIssuer = Map.copyOf(byIssuer);
	}


	/**
	 * Resolves the tenant context: the tenant with the specified ID, else
	 * the tenant with the specified issuer. A single-tenant deployment
	 * always resolves to its tenant.
	 *
	 * @param issuer The issuer, {@code null} if not specified.
	 * @param tid    The tenant ID, {@code null} if not specified.
	 *
	 * @return The tenant context.
	 *
	 * @throws TenantUnavailableException If no tenant was resolved.
	 */
	public TenantContext resolveTenantContext(final @Nullable String issuer, final @Nullable String tid)
		throws TenantUnavailableException {

		if (singleTenant != null) {
			return singleTenant;
		}

		TenantContext tenantCtx;
		if (tid != null && ! tid.isBlank()) {
			tenantCtx = byTenantID.get(new TID(tid.trim()));
		} else if (issuer != null && ! issuer.isBlank()) {
			tenantCtx = byIssuer.get(issuer.trim());
		} else {
			throw new TenantUnavailableException("Missing Tenant-ID or Issuer header");
		}

		if (tenantCtx == null) {
			throw new TenantUnavailableException("Unknown tenant");
		}
		return tenantCtx;
	}
}
