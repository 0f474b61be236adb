// Stand-in for the SQL store library's transformer interface, implemented by the store's plug-ins.
package com.nimbusds.infinispan.persistence.sql;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;

import java.util.Collection;
import java.util.Properties;

import org.jooq.Condition;
import org.jooq.SQLDialect;

public interface SQLRecordTransformer<K, V> {

	// Called once on store start, with the store's configured properties.
	void init(SQLDialect sqlDialect, Properties properties);

	String getCreateTableStatement();

	String getTableName();

	Collection<Condition> resolveSelectionConditions(K key);

	SQLRecord toSQLRecord(InfinispanEntry<K, V> infinispanEntry);

	InfinispanEntry<K, V> toInfinispanEntry(RetrievedSQLRecord sqlRecord);
}
