// Stand-in for jOOQ's DSL: creates fields by column name.
package org.jooq.impl;

import org.jooq.Field;

public final class DSL {

	// Fields are equal when their names are.
	private record NamedField<T>(String name) implements Field<T> {

		@Override
		public String getName() {
			return name;
		}
	}

	public static Field<Object> field(final String name) {
		return new NamedField<>(name);
	}

	public static <T> Field<T> field(final String name, final Class<T> type) {
		return new NamedField<>(name);
	}
}
