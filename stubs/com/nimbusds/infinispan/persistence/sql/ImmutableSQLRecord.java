// Stand-in for the SQL store library's immutable record.
package com.nimbusds.infinispan.persistence.sql;

import java.util.List;
import java.util.Map;

import org.jooq.Field;
import org.jooq.impl.DSL;

/**
 * Holds a row's key columns and column values, copied when constructed.
 */
public class ImmutableSQLRecord implements SQLRecord {

	private final List<Field<?>> keyColumns;

	private final Map<Field<?>, Object> fields;

	public ImmutableSQLRecord(final String keyColumn, final Map<Field<?>, Object> fields) {
		this(List.of(DSL.field(keyColumn)), fields);
	}

	public ImmutableSQLRecord(final List<Field<?>> keyColumns, final Map<Field<?>, Object> fields) {
		this.keyColumns = List.copyOf(keyColumns);
		this.fields = Map.copyOf(fields);
	}

	@Override
	public List<Field<?>> getKeyColumns() {
		return keyColumns;
	}

	@Override
	public Map<Field<?>, Object> getFields() {
		return fields;
	}
}
