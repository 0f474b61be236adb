/*
 * Checks that both DynamoDB transformers, as wired by infinispan-dynamodb.xml, write and read back
 * entries for the current-set cache and the history cache, with multi-tenancy off and on. Each
 * test starts one cache manager to write, clears its cache and puts one entry per tenant, using
 * the null tenant in single-tenant mode. Further managers started from the same configuration must
 * then read through the shared table. Every manager is recorded and stopped after the test. The
 * history test also calls the transformer directly to check how the item key is laid out.
 */
package com.nimbusds.keystore.impl.persistence.dynamodb;

import com.amazonaws.services.dynamodbv2.document.Item;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.keystore.Context;
import com.nimbusds.keystore.impl.ContextKey;
import com.nimbusds.keystore.impl.EncryptedJWKSet;
import com.nimbusds.keystore.impl.InfinispanKeyStore;
import com.nimbusds.keystore.impl.TimeStampedContextKey;
import com.nimbusds.keystore.impl.TimeStampedEncryptedJWKSet;
import com.nimbusds.tenants.manager.TID;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.infinispan.Cache;
import org.infinispan.configuration.parsing.ParserRegistry;
import org.infinispan.manager.DefaultCacheManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Round trips of both DynamoDB transformers through the store, configured by
 * the web app's {@code infinispan-dynamodb.xml}, single- and multi-tenant.
 */
public class DynamoDBTransformerTest {
	
	
	/**
	 * A fixed time keeps keys stable across managers; its seconds value reappears in the expected
	 * hash key.
	 */
	private static final Instant TS = Instant.ofEpochSecond(1700000000L);
	
	
	/**
	 * Every manager started by startCache, so tearDown can stop them all.
	 */
	private final List<DefaultCacheManager> cacheManagers = new ArrayList<>();
	
	
	private static Properties storeProperties(final boolean multiTenant) {
		
		Properties props = new Properties();
		// The flag is set under two names; the same Properties feed both the XML parser and the
		// transformer's init.
		props.setProperty("tenants.multiTenant", Boolean.toString(multiTenant));
		props.setProperty("multiTenant", Boolean.toString(multiTenant));
		return props;
	}
	
	
	// The fixture: a cache manager from the web app's configuration; each one sees the same tables.
	private <K, V> Cache<K, V> startCache(final boolean multiTenant, final String cacheName)
		throws Exception {
		
		// The properties are passed to the parser for the configuration file; the path is relative
		// to the working directory.
		var holder = new ParserRegistry(getClass().getClassLoader(), false, storeProperties(multiTenant))
			.parse(Path.of("src/main/webapp/WEB-INF/infinispan-dynamodb.xml"));
		// The second argument starts the manager right away.
		var cacheManager = new DefaultCacheManager(holder, true);
		cacheManagers.add(cacheManager);
		return cacheManager.getCache(cacheName);
	}
	
	
	private static List<TID> tenants(final boolean multiTenant) {
		
		// Single-tenant mode has one tenant, null; singletonList is used because List.of rejects
		// null elements.
		return multiTenant ? List.of(new TID("t1"), new TID("t2")) : Collections.singletonList(null);
	}
	
	
	private static EncryptedJWKSet jwkSet(final TID tid) {
		
		// The key ID is the tenant's value, or "-" for the null tenant, so entries of different
		// tenants compare unequal.
		return new EncryptedJWKSet(Map.of("keys", List.of(Map.of("kid", tid != null ? tid.getValue() : "-"))));
	}
	
	
	@AfterEach
	public void tearDown() {
		
		cacheManagers.forEach(DefaultCacheManager::stop);
	}
	
	
	@ParameterizedTest
	@ValueSource(booleans = {false, true})
	public void jwkSetRoundTrip(final boolean multiTenant)
		throws Exception {
		
		Cache<ContextKey, TimeStampedEncryptedJWKSet> written = startCache(multiTenant, InfinispanKeyStore.JWKS_MAP_NAME);
		// Clearing the cache also clears its store, so the table holds only this test's entries.
		written.clear();
		
		Map<ContextKey, TimeStampedEncryptedJWKSet> expected = new HashMap<>();
		for (TID tid: tenants(multiTenant)) {
			expected.put(new ContextKey(Context.OP, tid), new TimeStampedEncryptedJWKSet(TS, jwkSet(tid)));
		}
		written.putAll(expected);
		
		// A second cache manager loads each entry from the shared table
		Cache<ContextKey, TimeStampedEncryptedJWKSet> read = startCache(multiTenant, InfinispanKeyStore.JWKS_MAP_NAME);
		// Each value read back must equal what was written, timestamp included.
		expected.forEach((key, value) -> assertEquals(value, read.get(key)));
		
		// Deleted from the table too
		ContextKey removed = new ContextKey(Context.OP, tenants(multiTenant).get(0));
		written.remove(removed);
		// A freshly started manager has nothing in memory, so null shows that the row left the
		// table.
		assertNull(startCache(multiTenant, InfinispanKeyStore.JWKS_MAP_NAME).get(removed));
	}
	
	
	@ParameterizedTest
	@ValueSource(booleans = {false, true})
	public void historyRoundTrip(final boolean multiTenant)
		throws Exception {
		
		Cache<TimeStampedContextKey, EncryptedJWKSet> written = startCache(multiTenant, InfinispanKeyStore.JWKS_HISTORY_MAP_NAME);
		written.clear();
		
		Map<TimeStampedContextKey, EncryptedJWKSet> expected = new HashMap<>();
		for (TID tid: tenants(multiTenant)) {
			expected.put(new TimeStampedContextKey(TS, new ContextKey(Context.FEDERATION, tid)), jwkSet(tid));
		}
		written.putAll(expected);
		
		// A second cache manager publishes all entries of the shared table
		Map<TimeStampedContextKey, EncryptedJWKSet> read = new HashMap<>();
		// The explicit type arguments let forEach hand entries to read::put; iterating the cache
		// walks the entries loaded from the store.
		this.<TimeStampedContextKey, EncryptedJWKSet>startCache(multiTenant, InfinispanKeyStore.JWKS_HISTORY_MAP_NAME).forEach(read::put);
		assertEquals(expected, read);
		
		// The hash key is the JSON array of the key without the tenant, which goes in the range key
		var transformer = new JWKSetHistoryTransformer();
		transformer.init(storeProperties(multiTenant));
		TID tid = tenants(multiTenant).get(0);
		TimeStampedContextKey key = new TimeStampedContextKey(TS, new ContextKey(Context.FEDERATION, tid));
		// The entry is built with no metadata.
		Item item = transformer.toItem(new InfinispanEntry<>(key, expected.get(key), null));
		assertEquals("[1700000000,\"federation\"]", item.getString("k"));
		// In single-tenant mode the item carries no tenant attribute, so getString gives null.
		assertEquals(tid != null ? tid.getValue() : null, item.getString("tid"));
	}
}
