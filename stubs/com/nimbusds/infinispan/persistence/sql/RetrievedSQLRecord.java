// Stand-in for the SQL store library's retrieved record: the current row of a JDBC result set.
package com.nimbusds.infinispan.persistence.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.infinispan.persistence.spi.PersistenceException;

public class RetrievedSQLRecord {

	private final ResultSet resultSet;

	public RetrievedSQLRecord(final ResultSet resultSet) {
		this.resultSet = resultSet;
	}

	// Strings are read with getString, so that JSON and CLOB columns come as text.
	public <T> T get(final String column, final Class<T> type) {
		try {
			if (String.class.equals(type)) {
				return type.cast(resultSet.getString(column));
			}
			return resultSet.getObject(column, type);
		} catch (SQLException e) {
			throw new PersistenceException(e);
		}
	}
}
