// Stand-in for the DynamoDB store library and the DynamoDB server: the items are kept in memory, one table per name in the JVM.
package com.nimbusds.infinispan.persistence.dynamodb;

import com.amazonaws.services.dynamodbv2.document.Item;
import com.nimbusds.infinispan.persistence.common.InfinispanEntry;

import java.util.EnumSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

import io.reactivex.rxjava3.core.Flowable;
import org.infinispan.commons.util.IntSet;
import org.infinispan.persistence.spi.InitializationContext;
import org.infinispan.persistence.spi.MarshallableEntry;
import org.infinispan.persistence.spi.MarshallableEntryFactory;
import org.infinispan.persistence.spi.NonBlockingStore;
import org.infinispan.persistence.spi.PersistenceException;
import org.reactivestreams.Publisher;

/**
 * Infinispan store keeping the entries as DynamoDB items. Configured as a
 * custom store, with the properties {@code transformer} (the class name of a
 * {@link DynamoDBItemTransformer}) and {@code multiTenant}.
 */
public class DynamoDBStore<K, V> implements NonBlockingStore<K, V> {

	// The tables of the JVM by name, as a server keeps them: each maps a primary key to its item.
	private static final ConcurrentMap<String, ConcurrentMap<PrimaryKeyValue, Item>> TABLES = new ConcurrentHashMap<>();

	private DynamoDBItemTransformer<K, V> transformer;

	private ConcurrentMap<PrimaryKeyValue, Item> table;

	private MarshallableEntryFactory<K, V> entryFactory;

	@Override
	@SuppressWarnings("unchecked")
	public CompletionStage<Void> start(final InitializationContext ctx) {
		Properties properties = ctx.getConfiguration().properties();
		try {
			transformer = (DynamoDBItemTransformer<K, V>) ctx.getGlobalConfiguration().classLoader()
				.loadClass(properties.getProperty("transformer")).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			return CompletableFuture.failedFuture(new PersistenceException("Couldn't create the DynamoDB transformer: " + e.getMessage(), e));
		}
		transformer.init(properties);
		table = TABLES.computeIfAbsent(transformer.getTableName(), name -> new ConcurrentHashMap<>());
		entryFactory = ctx.getMarshallableEntryFactory();
		return CompletableFuture.completedFuture(null);
	}

	@Override
	public CompletionStage<Void> stop() {
		return CompletableFuture.completedFuture(null);
	}

	@Override
	public Set<Characteristic> characteristics() {
		return EnumSet.of(Characteristic.SHAREABLE, Characteristic.BULK_READ);
	}

	@Override
	@SuppressWarnings("unchecked")
	public CompletionStage<MarshallableEntry<K, V>> load(final int segment, final Object key) {
		Item item = table.get(transformer.resolvePrimaryKey((K) key));
		return CompletableFuture.completedFuture(item != null ? toMarshallableEntry(item) : null);
	}

	@Override
	public CompletionStage<Void> write(final int segment, final MarshallableEntry<? extends K, ? extends V> entry) {
		Item item = transformer.toItem(new InfinispanEntry<>(entry.getKey(), entry.getValue(), entry.getMetadata()));
		table.put(primaryKeyOf(item), item);
		return CompletableFuture.completedFuture(null);
	}

	@Override
	@SuppressWarnings("unchecked")
	public CompletionStage<Boolean> delete(final int segment, final Object key) {
		return CompletableFuture.completedFuture(table.remove(transformer.resolvePrimaryKey((K) key)) != null);
	}

	@Override
	public CompletionStage<Void> clear() {
		table.clear();
		return CompletableFuture.completedFuture(null);
	}

	@Override
	public Publisher<MarshallableEntry<K, V>> publishEntries(final IntSet segments, final Predicate<? super K> filter, final boolean includeValues) {
		return Flowable.fromIterable(table.values())
			.map(this::toMarshallableEntry)
			.filter(entry -> filter == null || filter.test(entry.getKey()));
	}

	// The primary key of an item, as the server takes it from the key attributes.
	private PrimaryKeyValue primaryKeyOf(final Item item) {
		String rangeKeyAttributeName = transformer.getRangeKeyAttributeName();
		return new PrimaryKeyValue(
			item.getString(transformer.getHashKeyAttributeName()),
			rangeKeyAttributeName != null && item.isPresent(rangeKeyAttributeName) ? item.getString(rangeKeyAttributeName) : null);
	}

	private MarshallableEntry<K, V> toMarshallableEntry(final Item item) {
		InfinispanEntry<K, V> entry = transformer.toInfinispanEntry(item);
		return entryFactory.create(entry.getKey(), entry.getValue(), entry.getMetadata(), null, -1, -1);
	}
}
