// Stand-in for jOOQ's Condition: a SQL condition with placeholders and its bound values.
package org.jooq;

import java.util.ArrayList;
import java.util.List;

public final class Condition {

	private final String sql;

	private final List<Object> bindValues;

	Condition(final String sql, final List<Object> bindValues) {
		this.sql = sql;
		this.bindValues = bindValues;
	}

	public Condition and(final Condition other) {
		List<Object> values = new ArrayList<>(bindValues);
		values.addAll(other.bindValues);
		return new Condition("(" + sql + ") and (" + other.sql + ")", values);
	}

	// The SQL with a ? placeholder for each bound value.
	public String getSQL() {
		return sql;
	}

	public List<Object> getBindValues() {
		return bindValues;
	}
}
