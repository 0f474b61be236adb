package com.nimbusds.keystore.impl.persistence.dynamodb;

import com.nimbusds.infinispan.persistence.dynamodb.DynamoDBItemTransformer;

import java.util.Properties;

/**
 * Common base of the DynamoDB transformers: the tenancy of the store and the
 * range key attribute.
 */
public abstract class CommonTransformer<K, V> implements DynamoDBItemTransformer<K, V> {
	
	
	/**
	 * The name of the store property that enables multi-tenant mode.
	 */
	public static final String MULTI_TENANT_PROPERTY_NAME = "multiTenant";
	
	
	/**
	 * The name of the range key attribute, holding the tenant ID in
	 * multi-tenant mode.
	 */
	public static final String TENANT_ID_ATTRIBUTE_NAME = "tid";
	
	
	/**
	 * {@code true} if the store is multi-tenant: the tenant ID of each
	 * key is kept in the range key.
	 */
	protected boolean isMultiTenant;
	
	
	/**
	 * Initialises the transformer from the store properties:
	 * {@code multiTenant} {@code true} or {@code false} (default).
	 *
	 * @param properties The store properties. Must not be {@code null}.
	 */
	@Override
	public void init(final Properties properties) {
		
		isMultiTenant = Boolean.parseBoolean(properties.getProperty(MULTI_TENANT_PROPERTY_NAME, "false"));
	}
	
	
	/**
	 * Returns the range key attribute name, the tenant ID. Items have it
	 * only in multi-tenant mode.
	 *
	 * @return The range key attribute name.
	 */
	@Override
	public String getRangeKeyAttributeName() {
		
		return TENANT_ID_ATTRIBUTE_NAME;
	}
}
