// Stand-in for the SQL store library's Infinispan cache store: a shared store over plain JDBC.
package com.nimbusds.infinispan.persistence.sql;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import io.reactivex.rxjava3.core.Flowable;
import org.infinispan.commons.util.IntSet;
import org.infinispan.persistence.spi.InitializationContext;
import org.infinispan.persistence.spi.MarshallableEntry;
import org.infinispan.persistence.spi.MarshallableEntryFactory;
import org.infinispan.persistence.spi.NonBlockingStore;
import org.infinispan.persistence.spi.PersistenceException;
import org.infinispan.util.concurrent.BlockingManager;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.SQLDialect;
import org.reactivestreams.Publisher;

/**
 * Runs every SQL statement on the blocking manager and has the transformer named by the
 * transformer property turn entries into rows and back. Each statement opens its own JDBC
 * connection from the jdbcUrl, user and password properties through DriverManager, while the
 * library's store draws its connections from a pool.
 */
public class SQLStore<K, V> implements NonBlockingStore<K, V> {

	private static final String TRANSFORMER = "transformer";

	private static final String JDBC_URL = "jdbcUrl";

	private static final String USER = "user";

	private static final String PASSWORD = "password";

	private static final String DIALECT = "dialect";

	private Properties props;

	private SQLRecordTransformer<K, V> transformer;

	private BlockingManager blockingManager;

	private MarshallableEntryFactory<K, V> entryFactory;

	@Override
	@SuppressWarnings("unchecked")
	public CompletionStage<Void> start(final InitializationContext ctx) {
		props = ctx.getConfiguration().properties();
		blockingManager = ctx.getBlockingManager();
		entryFactory = ctx.getMarshallableEntryFactory();
		return blockingManager.runBlocking(() -> {
			try {
				transformer = (SQLRecordTransformer<K, V>) Class.forName(props.getProperty(TRANSFORMER), true, getClass().getClassLoader())
					.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new PersistenceException("Couldn't load SQL transformer: " + e.getMessage(), e);
			}
			transformer.init(SQLDialect.valueOf(props.getProperty(DIALECT)), props);
			execute(transformer.getCreateTableStatement(), List.of());
		}, "sql-store-start");
	}

	@Override
	public CompletionStage<Void> stop() {
		return CompletableFuture.completedFuture(null);
	}

	@Override
	public Set<Characteristic> characteristics() {
		// Shareable in clustered caches; BULK_READ, so that iteration and size reach the store.
		return EnumSet.of(Characteristic.SHAREABLE, Characteristic.BULK_READ);
	}

	@Override
	public CompletionStage<MarshallableEntry<K, V>> load(final int segment, final Object key) {
		return blockingManager.supplyBlocking(() -> {
			@SuppressWarnings("unchecked")
			List<InfinispanEntry<K, V>> found = select(where(transformer.resolveSelectionConditions((K) key)));
			// Only the key and value reach the entry factory, so the metadata that the transformer
			// reads from the row, such as a lifespan, is dropped here. The library's store keeps
			// that metadata. The same holds for publishEntries.
			return found.isEmpty() ? null : entryFactory.create(found.get(0).getKey(), found.get(0).getValue());
		}, "sql-store-load");
	}

	@Override
	public CompletionStage<Void> write(final int segment, final MarshallableEntry<? extends K, ? extends V> entry) {
		return blockingManager.runBlocking(() -> {
			SQLRecord record = transformer.toSQLRecord(new InfinispanEntry<>(entry.getKey(), entry.getValue(), entry.getMetadata()));
			List<Field<?>> columns = new ArrayList<>(record.getFields().keySet());
			columns.removeAll(record.getKeyColumns());
			String update = "UPDATE " + transformer.getTableName() + " SET " + names(columns, " = ?, ") + " = ? WHERE " + names(record.getKeyColumns(), " = ? AND ") + " = ?";
			columns.addAll(record.getKeyColumns());
			if (execute(update, columns.stream().map(record.getFields()::get).toList()) == 0) {
				execute("INSERT INTO " + transformer.getTableName() + " (" + names(columns, ", ") + ") VALUES (" +
					columns.stream().map(f -> "?").collect(Collectors.joining(", ")) + ")", columns.stream().map(record.getFields()::get).toList());
			}
		}, "sql-store-write");
	}

	@Override
	@SuppressWarnings("unchecked")
	public CompletionStage<Boolean> delete(final int segment, final Object key) {
		return blockingManager.supplyBlocking(() -> {
			Condition condition = where(transformer.resolveSelectionConditions((K) key));
			return execute("DELETE FROM " + transformer.getTableName() + " WHERE " + condition.getSQL(), condition.getBindValues()) > 0;
		}, "sql-store-delete");
	}

	@Override
	public CompletionStage<Void> clear() {
		return blockingManager.runBlocking(() -> execute("DELETE FROM " + transformer.getTableName(), List.of()), "sql-store-clear");
	}

	@Override
	public CompletionStage<Long> size(final IntSet segments) {
		return Flowable.fromPublisher(publishKeys(segments, null)).count().toCompletionStage();
	}

	@Override
	public Publisher<MarshallableEntry<K, V>> publishEntries(final IntSet segments, final Predicate<? super K> filter, final boolean includeValues) {
		return Flowable.fromCompletionStage(blockingManager.supplyBlocking(() -> select(null), "sql-store-publish"))
			.flatMapIterable(entries -> entries)
			.filter(entry -> filter == null || filter.test(entry.getKey()))
			.map(entry -> entryFactory.create(entry.getKey(), entry.getValue()));
	}

	@Override
	public Publisher<K> publishKeys(final IntSet segments, final Predicate<? super K> filter) {
		return Flowable.fromPublisher(publishEntries(segments, filter, false)).map(MarshallableEntry::getKey);
	}

	private Connection connect() throws SQLException {
		return DriverManager.getConnection(props.getProperty(JDBC_URL), props.getProperty(USER), props.getProperty(PASSWORD, ""));
	}

	// All conditions joined with and.
	private static Condition where(final Collection<Condition> conditions) {
		return conditions.stream().reduce(Condition::and).orElseThrow();
	}

	private static String names(final List<Field<?>> fields, final String separator) {
		return fields.stream().map(Field::getName).collect(Collectors.joining(separator));
	}

	private static PreparedStatement prepare(final Connection con, final String sql, final List<Object> values) throws SQLException {
		PreparedStatement st = con.prepareStatement(sql);
		for (int i = 0; i < values.size(); i++) {
			st.setObject(i + 1, values.get(i));
		}
		return st;
	}

	private int execute(final String sql, final List<Object> values) {
		try (Connection con = connect(); PreparedStatement st = prepare(con, sql, values)) {
			return st.executeUpdate();
		} catch (SQLException e) {
			throw new PersistenceException(e);
		}
	}

	// All rows matching the condition, all rows when null.
	private List<InfinispanEntry<K, V>> select(final Condition condition) {
		String sql = "SELECT * FROM " + transformer.getTableName() + (condition != null ? " WHERE " + condition.getSQL() : "");
		try (Connection con = connect(); PreparedStatement st = prepare(con, sql, condition != null ? condition.getBindValues() : List.of())) {
			List<InfinispanEntry<K, V>> entries = new ArrayList<>();
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					entries.add(transformer.toInfinispanEntry(new RetrievedSQLRecord(rs)));
				}
			}
			return entries;
		} catch (SQLException e) {
			throw new PersistenceException(e);
		}
	}
}
