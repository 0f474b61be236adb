// Stand-in for the Infinispan persistence library's entry: a key, a value and optional metadata.
package com.nimbusds.infinispan.persistence.common;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.infinispan.metadata.Metadata;

/**
 * Infinispan entry handed to and from the store transformers.
 */
public class InfinispanEntry<K, V> {

	private final K key;

	private final V value;

	private final @Nullable Metadata metadata;

	public InfinispanEntry(final K key, final V value, final @Nullable Metadata metadata) {
		this.key = key;
		this.value = value;
		this.metadata = metadata;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}

	public @Nullable Metadata getMetadata() {
		return metadata;
	}
}
