// Stand-in for the SQL store library's record: the columns of a row to write and its key columns.
package com.nimbusds.infinispan.persistence.sql;

import java.util.List;
import java.util.Map;

import org.jooq.Field;

public interface SQLRecord {

	List<Field<?>> getKeyColumns();

	Map<Field<?>, Object> getFields();
}
