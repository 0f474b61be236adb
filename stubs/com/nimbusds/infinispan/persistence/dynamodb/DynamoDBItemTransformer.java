// Stand-in for the DynamoDB store library's transformer interface: Infinispan entries to DynamoDB items and back.
package com.nimbusds.infinispan.persistence.dynamodb;

import com.amazonaws.services.dynamodbv2.document.Item;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;

import java.util.Properties;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Transforms Infinispan entries to DynamoDB items and back.
 */
public interface DynamoDBItemTransformer<K, V> {

	// Called once by the store when it starts, with the store's configuration properties.
	void init(Properties properties);

	String getTableName();

	String getHashKeyAttributeName();

	// The range key attribute name, null if the table has no range key.
	@Nullable String getRangeKeyAttributeName();

	String resolveHashKey(K key);

	PrimaryKeyValue resolvePrimaryKey(K key);

	Item toItem(InfinispanEntry<K, V> infinispanEntry);

	InfinispanEntry<K, V> toInfinispanEntry(Item item);
}
