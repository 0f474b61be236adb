/*
 * Maps cached JWK set entries to rows of a `jwks` SQL table and back, for a persistence layer
 * built on jOOQ. getCreateTableStatement builds dialect-specific DDL, and its key columns must
 * match those used by resolveSelectionConditions and toSQLRecord. The inherited `isMultiTenant`
 * flag adds a `tid` column to the table, the primary key, the selection condition and both
 * conversions. toSQLRecord flattens a context key plus timestamped encrypted set into column
 * values, and toInfinispanEntry parses a retrieved row back into the same key and value types.
 */
package com.nimbusds.keystore.impl.persistence.sql;

import com.nimbusds.infinispan.persistence.common.InfinispanEntry;
import com.nimbusds.infinispan.persistence.sql.ImmutableSQLRecord;
import com.nimbusds.infinispan.persistence.sql.RetrievedSQLRecord;
import com.nimbusds.infinispan.persistence.sql.SQLRecord;
import com.nimbusds.infinispan.persistence.sql.transformers.SQLFieldTransformer;
import com.nimbusds.keystore.Context;
import com.nimbusds.keystore.impl.ContextKey;
import com.nimbusds.keystore.impl.EncryptedJWKSet;
import com.nimbusds.keystore.impl.TimeStampedEncryptedJWKSet;
import com.nimbusds.tenants.manager.TID;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.infinispan.persistence.spi.PersistenceException;
import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

/**
 * JWK set transformer.
 *
 * <p>Expects the following table:
 *
 * <pre>
 * CREATE TABLE jwks (
 *     ctx     VARCHAR(10)  NOT NULL,
 *     ts      datetime     NOT NULL,
 *     jwks    JSON         NOT NULL,
 *     PRIMARY KEY (ctx)
 * );
 * </pre>
 */
public class JWKSetTransformer extends CommonTransformer<ContextKey, TimeStampedEncryptedJWKSet> {
	
	
	/**
	 * Must stay equal to the table name in every CREATE statement below, including the
	 * `sysobjects` check for SQL Server.
	 */
	@Override
	public String getTableName() {
		return "jwks";
	}
	
	
	@Override
	public String getCreateTableStatement() {
		
		// Dialect picks the column types; in multi-tenant mode each branch inserts a `tid` column
		// and widens the key, e.g. H2 then ends with `PRIMARY KEY (ctx, tid)`.
		if (SQLDialect.H2.equals(sqlDialect)) {
			return "CREATE TABLE IF NOT EXISTS jwks (" +
				"ctx VARCHAR(10) NOT NULL, " +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"ts TIMESTAMP NOT NULL, " +
				"jwks VARCHAR(80000) NOT NULL, " +
				"PRIMARY KEY (ctx" + (isMultiTenant ? ", tid" : "") + ")" +
				")";
		} else if (SQLDialect.MYSQL.equals(sqlDialect)) {
			// MySQL gives `ts` a default of the current time rather than NOT NULL, and stores
			// `jwks` as native JSON in a utf8 table.
			return "CREATE TABLE IF NOT EXISTS jwks (" +
				"ctx VARCHAR(10) NOT NULL, " +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"ts TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " +
				"jwks JSON NOT NULL, " +
				"PRIMARY KEY (ctx" + (isMultiTenant ? ", tid" : "") + ")" +
				") CHARACTER SET utf8";
		} else if (SQLDialect.POSTGRES_9_5.equals(sqlDialect)) {
			// Postgres uses unbounded TEXT for the key columns and names the key constraint
			// `pk_jwks`.
			return "CREATE TABLE IF NOT EXISTS jwks (" +
				"ctx TEXT NOT NULL, " +
				(isMultiTenant ? "tid TEXT NOT NULL, " : "") +
				"ts TIMESTAMP NOT NULL, " +
				"jwks JSON NOT NULL, " +
				"CONSTRAINT pk_jwks PRIMARY KEY (ctx" + (isMultiTenant ? ", tid" : "") + ")" +
				")";
		} else if (SQLDialect.SQLSERVER2016.equals(sqlDialect)) {
			// Guards creation by looking up a user table (`xtype='U'`) named `jwks` in
			// `sysobjects`.
			return "IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='jwks' and xtype='U') " +
				"CREATE TABLE jwks (" +
				"ctx VARCHAR(10) NOT NULL, " +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"ts DATETIME NOT NULL, " +
				"jwks VARCHAR(MAX) NOT NULL, " +
				"CONSTRAINT pk_jwks PRIMARY KEY (ctx" + (isMultiTenant ? ", tid" : "") + ")" +
				")";
		} else if (SQLDialect.ORACLE18C.equals(sqlDialect)) {
			// Unlike the other dialects, the Oracle statement carries no existence check; `ts`
			// keeps whole seconds and `jwks` is a CLOB.
			return "CREATE TABLE jwks (" +
				"ctx VARCHAR2(10) NOT NULL, " +
				(isMultiTenant ? "tid VARCHAR2(50) NOT NULL, " : "") +
				"ts TIMESTAMP(0) NOT NULL, " +
				"jwks CLOB NOT NULL, " +
				"PRIMARY KEY (ctx" + (isMultiTenant ? ", tid" : "") + ")" +
				")";
		} else {
			// Reached for any other dialect and for a null `sqlDialect`, since each `equals` above
			// is false for null.
			throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
		}
	}
	
	
	@Override
	public Collection<Condition> resolveSelectionConditions(final ContextKey infinispanKey) {
	
		// Returns one condition in both modes; in multi-tenant mode ctx and tid are joined with
		// AND, so the key must carry a tenant ID, whose `getValue()` is called.
		if (isMultiTenant) {
			return Collections.singleton(
				DSL.field("ctx", String.class).equal(infinispanKey.ctx().toString())
					.and(DSL.field("tid", String.class).eq(infinispanKey.tenantID().getValue()))
			);
		} else {
			return Collections.singleton(
				DSL.field("ctx", String.class).equal(infinispanKey.ctx().toString())
			);
		}
	}
	
	
	@Override
	public SQLRecord toSQLRecord(final InfinispanEntry<ContextKey, TimeStampedEncryptedJWKSet> infinispanEntry) {
		
		// Values are keyed by unqualified jOOQ fields, one per column of the table.
		Map<Field<?>, Object> fields = new HashMap<>();
		
		fields.put(DSL.field("ctx"), infinispanEntry.getKey().ctx().toString());
		
		if (isMultiTenant) {
			fields.put(DSL.field("tid"), infinispanEntry.getKey().tenantID().getValue());
		}
		
		fields.put(DSL.field("ts"), SQLFieldTransformer.toTimestamp(infinispanEntry.getValue().ts()));
		
		// The encrypted set's string form is handed to the inherited setJWKs, which fills the
		// `jwks` column.
		setJWKs(fields, infinispanEntry.getValue().encryptedJWKSet().toString());
		
		// The key columns given to the record must match the table's primary key for the current
		// mode.
		if (isMultiTenant) {
			return new ImmutableSQLRecord(List.of(DSL.field("ctx"), DSL.field("tid")), fields);
		} else {
			return new ImmutableSQLRecord("ctx", fields);
		}
	}
	
	
	@Override
	public InfinispanEntry<ContextKey, TimeStampedEncryptedJWKSet> toInfinispanEntry(final RetrievedSQLRecord sqlRecord) {
		
		try {
			Context ctx = Context.parse(sqlRecord.get("ctx", String.class));
			// Tenant ID is read only in multi-tenant mode; otherwise the key is built with a null
			// tenant.
			TID tenantID = isMultiTenant ?
				new TID(sqlRecord.get("tid", String.class)) :
				null;
			
			ContextKey key = new ContextKey(ctx, tenantID);
			
			Instant ts = SQLFieldTransformer.parseInstant(sqlRecord.get("ts", Timestamp.class));
			
			EncryptedJWKSet encryptedJWKSet = EncryptedJWKSet.parse(sqlRecord.get("jwks", String.class));
			
			TimeStampedEncryptedJWKSet value = new TimeStampedEncryptedJWKSet(ts, encryptedJWKSet);
			
			// The table holds no expiry or other metadata columns, so null is passed for the
			// metadata argument.
			return new InfinispanEntry<>(key, value, null);
			
		} catch (Exception e) {
			// Any failure, such as a parse error or a missing column value, is rethrown as a
			// PersistenceException with the original cause.
			throw new PersistenceException(e);
		}
	}
}
