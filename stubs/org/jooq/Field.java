// Stand-in for jOOQ's Field: a named table column.
package org.jooq;

import java.util.ArrayList;
import java.util.List;

public interface Field<T> {

	String getName();

	default Condition equal(final T value) {
		List<Object> values = new ArrayList<>();
		values.add(value);
		return new Condition(getName() + " = ?", values);
	}

	default Condition eq(final T value) {
		return equal(value);
	}
}
