// Stand-in for the common library's Infinispan work-arounds.
package com.nimbusds.common.infinispan;

import org.apache.logging.log4j.Logger;
import org.infinispan.Cache;
import org.infinispan.configuration.cache.CustomStoreConfiguration;
import org.infinispan.context.Flag;

public class CacheWorkArounds<K, V> {

	private final Cache<K, V> cache;

	private final boolean stateless;

	// A cache with a shared or a custom (external) store is stateless: other instances may change the store behind it.
	public CacheWorkArounds(final Cache<K, V> cache, final Logger log) {
		this.cache = cache;
		stateless = cache.getCacheConfiguration().persistence().stores().stream().anyMatch(store -> store.shared() || store instanceof CustomStoreConfiguration);
		log.info("Infinispan cache {} stateless: {}", cache.getName(), stateless);
	}

	// Clears the in-memory entries of a stateless cache, never the store.
	public void clearCacheIfStateless() {
		if (stateless) {
			cache.getAdvancedCache().withFlags(Flag.SKIP_CACHE_STORE).clear();
		}
	}
}
