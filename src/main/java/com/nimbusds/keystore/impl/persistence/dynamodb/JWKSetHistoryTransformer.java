/*
 * Converts JWK set history entries, keyed by a timestamp plus context, between Infinispan entries
 * and DynamoDB items in the "jwks_history" table. The hash key holds the timestamped key's string
 * form with the tenant ID removed. In multi-tenant mode the tenant ID goes into the inherited
 * range key attribute instead. The encrypted JWK set is stored as JSON under "jwks". Reading an
 * item back parses the hash key as a JSON array to rebuild the timestamp and context, and wraps
 * any failure in a PersistenceException.
 */
package com.nimbusds.keystore.impl.persistence.dynamodb;

import com.amazonaws.services.dynamodbv2.document.Item;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.dynamodb.PrimaryKeyValue;
import com.nimbusds.jose.util.JSONArrayUtils;
import com.nimbusds.keystore.Context;
import com.nimbusds.keystore.impl.ContextKey;
import com.nimbusds.keystore.impl.EncryptedJWKSet;
import com.nimbusds.keystore.impl.TimeStampedContextKey;
import com.nimbusds.tenants.manager.TID;

import java.time.Instant;
import java.util.List;

import org.infinispan.persistence.spi.PersistenceException;

/**
 * JWK set history transformer for an Amazon DynamoDB store.
 */
public class JWKSetHistoryTransformer extends CommonTransformer<TimeStampedContextKey, EncryptedJWKSet> {
	
	
	@Override
	public String getTableName() {
		
		return "jwks_history";
	}
	
	
	@Override
	public String getHashKeyAttributeName() {
		
		return "k";
	}
	
	
	@Override
	public String resolveHashKey(final TimeStampedContextKey key) {
		
		// The tenant ID is stripped so that it is kept only once, in the range key set by
		// resolvePrimaryKey.
		return key.withRemovedTenantID().toString();
	}
	
	
	@Override
	public PrimaryKeyValue resolvePrimaryKey(final TimeStampedContextKey key) {
		
		// Multi-tenant tables get the tenant ID as range key value; otherwise the range key is
		// null and the item is addressed by hash key alone.
		if (isMultiTenant) {
			return new PrimaryKeyValue(resolveHashKey(key), key.key().tenantID().getValue());
		} else {
			return new PrimaryKeyValue(resolveHashKey(key), null);
		}
	}
	
	
	@Override
	public Item toItem(final InfinispanEntry<TimeStampedContextKey, EncryptedJWKSet> infinispanEntry) {
		
		TimeStampedContextKey key = infinispanEntry.getKey();
		EncryptedJWKSet value = infinispanEntry.getValue();
		
		Item item = new Item();
		
		PrimaryKeyValue pk = resolvePrimaryKey(key);
		
		if (isMultiTenant) {
			// The two-attribute form is needed here because multi-tenant tables carry a range key
			// next to the hash key.
			item = item.withPrimaryKey(getHashKeyAttributeName(), resolveHashKey(key), getRangeKeyAttributeName(), pk.rangeKeyValue());
		} else {
			item = item.withPrimaryKey(getHashKeyAttributeName(), resolveHashKey(key));
		}
		
		item.withJSON("jwks", value.toString());
		
		return item;
	}
	
	
	@Override
	public InfinispanEntry<TimeStampedContextKey, EncryptedJWKSet> toInfinispanEntry(final Item item) {
		
		TID tenantID = null;
		
		if (isMultiTenant) {
			tenantID = new TID(item.getString(getRangeKeyAttributeName()));
		}
		
		try {
			// The hash key string written by resolveHashKey must be a JSON array with epoch
			// seconds at index 0 (cast to Long) and the context string at index 1.
			List<Object> jsonArray = JSONArrayUtils.parse(item.getString(getHashKeyAttributeName()));
			
			Instant ts = Instant.ofEpochSecond((Long) jsonArray.get(0));
			Context ctx = Context.parse((String) jsonArray.get(1));
			
			TimeStampedContextKey key = new TimeStampedContextKey(ts, new ContextKey(ctx, tenantID));
			
			EncryptedJWKSet value = EncryptedJWKSet.parse(item.getJSON("jwks"));
			
			return new InfinispanEntry<>(key, value, null);
			
		} catch (Exception e) {
			// Any exception, including a failed cast of an array element, is reported as a
			// PersistenceException.
			throw new PersistenceException(e);
		}
	}
}
