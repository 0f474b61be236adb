package com.nimbusds.keystore.impl.persistence.sql;

import com.nimbusds.infinispan.persistence.sql.SQLRecordTransformer;

import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.Field;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.postgresql.util.PGobject;

/**
 * Common base of the SQL transformers: the SQL dialect and tenancy of the
 * store, and the dialect-specific binding of the JWK set column.
 */
public abstract class CommonTransformer<K, V> implements SQLRecordTransformer<K, V> {
	
	
	/**
	 * The name of the store property that enables multi-tenant mode.
	 */
	public static final String MULTI_TENANT_PROPERTY_NAME = "multiTenant";
	
	
	/**
	 * The SQL dialect of the store.
	 */
	protected SQLDialect sqlDialect;
	
	
	/**
	 * {@code true} if the store is multi-tenant: the tables have a
	 * {@code tid} column.
	 */
	protected boolean isMultiTenant;
	
	
	/**
	 * Initialises the transformer from the store settings: the SQL
	 * dialect and the property {@code multiTenant} {@code true} or
	 * {@code false} (default).
	 *
	 * @param sqlDialect The SQL dialect. Must not be {@code null}.
	 * @param properties The store properties. Must not be {@code null}.
	 */
	@Override
	public void init(final SQLDialect sqlDialect, final Properties properties) {
		
		this.sqlDialect = sqlDialect;
		isMultiTenant = Boolean.parseBoolean(properties.getProperty(MULTI_TENANT_PROPERTY_NAME, "false"));
	}
	
	
	/**
	 * Sets the {@code jwks} column to the specified JSON, typed for the
	 * dialect: a PostgreSQL {@code json} object, else the string (MySQL
	 * {@code JSON}, H2 and SQL Server {@code VARCHAR}, Oracle
	 * {@code CLOB}).
	 *
	 * @param fields The record fields. Must not be {@code null}.
	 * @param json   The JSON string. Must not be {@code null}.
	 */
	protected void setJWKs(final Map<Field<?>, Object> fields, final String json) {
		
		if (SQLDialect.POSTGRES_9_5.equals(sqlDialect)) {
			PGobject jsonObject = new PGobject();
			jsonObject.setType("json");
			try {
				jsonObject.setValue(json);
			} catch (SQLException e) {
				throw new PersistenceException(e);
			}
			fields.put(DSL.field("jwks"), jsonObject);
		} else {
			fields.put(DSL.field("jwks"), json);
		}
	}
}
