/*
 * Converts the current JWK set of each context between Infinispan entries and DynamoDB items in
 * the "jwks" table. The context string is the hash key under "ctx", and in multi-tenant mode the
 * tenant ID is the range key. Each item also stores the set's timestamp as epoch seconds under
 * "ts" and the encrypted set as JSON under "jwks". toInfinispanEntry reverses toItem, but
 * sub-second precision of the timestamp is not kept.
 */
package com.nimbusds.keystore.impl.persistence.dynamodb;

import com.amazonaws.services.dynamodbv2.document.Item;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.dynamodb.PrimaryKeyValue;
import com.nimbusds.keystore.Context;
import com.nimbusds.keystore.impl.ContextKey;
import com.nimbusds.keystore.impl.EncryptedJWKSet;
import com.nimbusds.keystore.impl.TimeStampedEncryptedJWKSet;
import com.nimbusds.tenants.manager.TID;

import java.time.Instant;

import org.infinispan.persistence.spi.PersistenceException;

/**
 * JWK set transformer for an Amazon DynamoDB store.
 */
public class JWKSetTransformer extends CommonTransformer<ContextKey, TimeStampedEncryptedJWKSet> {
	
	
	@Override
	public String getTableName() {
		
		return "jwks";
	}
	
	
	@Override
	public String getHashKeyAttributeName() {
		
		return "ctx";
	}
	
	
	@Override
	public String resolveHashKey(final ContextKey key) {
		
		// The assert only runs when assertions are enabled, so a null key may otherwise fail
		// inside resolvePrimaryKey.
		assert key != null;
		
		// The hash key is taken from resolvePrimaryKey so that both methods always agree.
		return resolvePrimaryKey(key).hashKeyValue();
	}
	
	
	@Override
	public PrimaryKeyValue resolvePrimaryKey(final ContextKey key) {
		
		if (isMultiTenant) {
			return new PrimaryKeyValue(key.ctx().toString(), key.tenantID().getValue());
		} else {
			return new PrimaryKeyValue(key.ctx().toString(), null);
		}
	}
	
	
	@Override
	public Item toItem(final InfinispanEntry<ContextKey, TimeStampedEncryptedJWKSet> infinispanEntry) {
		
		ContextKey key = infinispanEntry.getKey();
		TimeStampedEncryptedJWKSet value = infinispanEntry.getValue();
		
		Item item = new Item();
		
		PrimaryKeyValue pk = resolvePrimaryKey(key);
		
		if (isMultiTenant) {
			item = item.withPrimaryKey(getHashKeyAttributeName(), pk.hashKeyValue(), getRangeKeyAttributeName(), pk.rangeKeyValue());
		} else {
			item = item.withPrimaryKey(getHashKeyAttributeName(), pk.hashKeyValue());
		}
		
		// getEpochSecond drops the fraction, so a timestamp of 12.7 seconds past the epoch is
		// stored and read back as 12 seconds.
		item.withLong("ts", value.ts().getEpochSecond());
		
		item.withJSON("jwks", value.encryptedJWKSet().toString());
		
		return item;
	}
	
	
	@Override
	public InfinispanEntry<ContextKey, TimeStampedEncryptedJWKSet> toInfinispanEntry(final Item item) {
		
		TID tenantID = null;
		
		if (isMultiTenant) {
			// The tenant ID is only read in multi-tenant mode; otherwise the rebuilt ContextKey
			// has a null tenant ID.
			tenantID = new TID(item.getString(getRangeKeyAttributeName()));
		}
		
		try {
			ContextKey key = new ContextKey(Context.parse(item.getString(getHashKeyAttributeName())), tenantID);
			
			Instant ts = Instant.ofEpochSecond(item.getLong("ts"));
			EncryptedJWKSet encryptedJWKSet = EncryptedJWKSet.parse(item.getJSON("jwks"));
			
			TimeStampedEncryptedJWKSet value = new TimeStampedEncryptedJWKSet(ts, encryptedJWKSet);
			
			return new InfinispanEntry<>(key, value, null);
			
		} catch (Exception e) {
			// Parse errors in the context, timestamp or JSON all surface as a
			// PersistenceException.
			throw new PersistenceException(e);
		}
	}
}
