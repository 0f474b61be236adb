package com.nimbusds.tenants.manager;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Tenant context: the tenant ID, its configuration properties and its
 * attributes, kept while the application runs.
 */
@ThreadSafe
public class TenantContext {


	/**
	 * The tenant ID, {@code null} for a single-tenant deployment.
	 */
	private final @Nullable TID tenantID;


	/**
	 * The tenant configuration properties.
	 */
	private final Properties tenantProperties;


	/**
	 * The tenant attributes.
	 */
	private final Map<String,Object> attributes = new ConcurrentHashMap<>();


	/**
	 * Creates a new tenant context.
	 *
	 * @param tenantID         The tenant ID, {@code null} for a
	 *                         single-tenant deployment.
	 * @param tenantProperties The tenant configuration properties. Must
	 *                         not be {@code null}.
	 */
	public TenantContext(final @Nullable TID tenantID, final Properties tenantProperties) {
		this.tenantID = tenantID;
		this.tenantProperties = tenantProperties;
	}


	/**
	 * Returns the tenant ID.
	 *
	 * @return The tenant ID, {@code null} for a single-tenant
	 *         deployment.
	 */
	public @Nullable TID getTenantID() {
		return tenantID;
	}


	/**
	 * Returns {@code true} if the deployment is multi-tenant.
	 *
	 * @return {@code true} for a multi-tenant deployment.
	 */
	public boolean isMultiTenantDeployment() {
		return tenantID != null;
	}


	/**
	 * Returns the tenant configuration properties.
	 *
	 * @return The tenant configuration properties.
	 */
	public Properties getTenantProperties() {
		return tenantProperties;
	}


	/**
	 * Sets a tenant attribute.
	 *
	 * @param name  The attribute name. Must not be {@code null}.
	 * @param value The attribute value. Must not be {@code null}.
	 */
	public void setAttribute(final String name, final Object value) {
		attributes.put(name, value);
	}


	/**
	 * Gets a tenant attribute.
	 *
	 * @param name  The attribute name. Must not be {@code null}.
	 * @param clazz The expected attribute class. Must not be
	 *              {@code null}.
	 *
	 * @return The attribute value, {@code null} if not set.
	 */
	public <T> @Nullable T getAttribute(final String name, final Class<T> clazz) {
		return clazz.cast(attributes.get(name));
	}
}
