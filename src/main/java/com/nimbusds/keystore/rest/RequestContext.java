package com.nimbusds.keystore.rest;

import com.nimbusds.keystore.Context;
import com.nimbusds.tenants.manager.TenantContext;

/**
 * The key store context and tenant of a web API request.
 *
 * @param ctx       The key store context. Must not be {@code null}.
 * @param tenantCtx The tenant context. Must not be {@code null}.
 */
record RequestContext(Context ctx, TenantContext tenantCtx) {
}
