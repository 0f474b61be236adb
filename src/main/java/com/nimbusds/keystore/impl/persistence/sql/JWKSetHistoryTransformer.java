/*
 * Converts JWK set history entries, keyed by a timestamp plus context, between Infinispan entries
 * and rows of the SQL table "jwks_history". The table has the columns ts, ctx and jwks, plus tid
 * in multi-tenant mode. Its primary key spans all key columns. getCreateTableStatement builds
 * dialect-specific DDL for that layout. resolveSelectionConditions matches one row by its full
 * key. toSQLRecord and toInfinispanEntry map between entry and row, converting timestamps through
 * SQLFieldTransformer in both directions so that stored and queried values line up.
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
import com.nimbusds.keystore.impl.TimeStampedContextKey;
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
 * JWK set history transformer for a SQL back-end.
 */
public class JWKSetHistoryTransformer extends CommonTransformer<TimeStampedContextKey, EncryptedJWKSet> {
	
	
	@Override
	public String getCreateTableStatement() {
		
		// Each branch picks column types for its dialect and adds the tid column and tid primary
		// key part only in multi-tenant mode. For example, single-tenant H2 yields "... ctx
		// VARCHAR(10) NOT NULL, jwks VARCHAR(80000) NOT NULL, PRIMARY KEY (ts, ctx))".
		if (SQLDialect.H2.equals(sqlDialect)) {
			return 	"CREATE TABLE IF NOT EXISTS jwks_history (ts TIMESTAMP NOT NULL, ctx VARCHAR(10) NOT NULL, " +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"jwks VARCHAR(80000) NOT NULL, PRIMARY KEY (ts, ctx" + (isMultiTenant ? ", tid" : "") + "))";
		} else if (SQLDialect.MYSQL.equals(sqlDialect)) {
			// MySQL gives ts a CURRENT_TIMESTAMP default instead of NOT NULL, stores jwks as a
			// native JSON column and sets the table character set to utf8.
			return 	"CREATE TABLE IF NOT EXISTS jwks_history (ts TIMESTAMP DEFAULT CURRENT_TIMESTAMP, ctx VARCHAR(10) NOT NULL, " +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"jwks JSON NOT NULL, PRIMARY KEY (ts, ctx" + (isMultiTenant ? ", tid" : "") + ")) CHARACTER SET utf8";
		} else if (SQLDialect.POSTGRES_9_5.equals(sqlDialect)) {
			return 	"CREATE TABLE IF NOT EXISTS jwks_history (ts TIMESTAMP NOT NULL, ctx TEXT NOT NULL, " +
				(isMultiTenant ? "tid TEXT NOT NULL, " : "") +
				"jwks JSON NOT NULL, " +
				"CONSTRAINT pk_jwks_history PRIMARY KEY (ts, ctx" + (isMultiTenant ? ", tid" : "") + "))";
		} else if (SQLDialect.SQLSERVER2016.equals(sqlDialect)) {
			// For SQL Server the statement first looks up a user table ('U') named jwks_history in
			// sysobjects and only creates it when none is found.
			return 	"IF NOT EXISTS (SELECT * FROM sysobjects WHERE name='jwks_history' and xtype='U') " +
					"CREATE TABLE jwks_history (ts DATETIME NOT NULL, ctx VARCHAR(10) NOT NULL, " +
				(isMultiTenant ? "tid VARCHAR(50) NOT NULL, " : "") +
				"jwks VARCHAR(MAX) NOT NULL, " +
				"CONSTRAINT pk_jwks_history PRIMARY KEY (ts, ctx" + (isMultiTenant ? ", tid" : "") + "))";
		} else if (SQLDialect.ORACLE18C.equals(sqlDialect)) {
			// Oracle's TIMESTAMP(0) keeps whole seconds only, and the JSON text goes into a CLOB.
			return 	"CREATE TABLE jwks_history (ts TIMESTAMP(0) NOT NULL, ctx VARCHAR2(10) NOT NULL, " +
				(isMultiTenant ? "tid VARCHAR2(50) NOT NULL, " : "") +
				"jwks CLOB NOT NULL, PRIMARY KEY (ts, ctx" + (isMultiTenant ? ", tid" : "") + "))";
		} else {
			// Any other dialect, including a null sqlDialect since equals(null) is false, is
			// rejected.
			throw new PersistenceException("Unsupported SQL dialect: " + sqlDialect);
		}
	}
	
	
	@Override
	public String getTableName() {
		
		return "jwks_history";
	}
	
	
	@Override
	public Collection<Condition> resolveSelectionConditions(final TimeStampedContextKey key) {
		
		if (isMultiTenant) {
			// All key columns are ANDed into one condition so that it selects at most one row, the
			// one whose primary key matches the entry key.
			return Collections.singleton(DSL.field("ts", Timestamp.class).equal(SQLFieldTransformer.toTimestamp(key.ts()))
				.and(DSL.field("ctx", String.class).equal(key.key().ctx().toString()))
				.and(DSL.field("tid", String.class).eq(key.key().tenantID().getValue())));
		} else {
			return Collections.singleton(DSL.field("ts", Timestamp.class).equal(SQLFieldTransformer.toTimestamp(key.ts()))
				.and(DSL.field("ctx", String.class).equal(key.key().ctx().toString())));
		}
	}
	
	
	@Override
	public SQLRecord toSQLRecord(final InfinispanEntry<TimeStampedContextKey, EncryptedJWKSet> infinispanEntry) {
		
		Map<Field<?>, Object> fields = new HashMap<>();
		// The same toTimestamp conversion as in resolveSelectionConditions is used, so a written
		// row is found again by its key.
		fields.put(DSL.field("ts"), SQLFieldTransformer.toTimestamp(infinispanEntry.getKey().ts()));
		fields.put(DSL.field("ctx"), infinispanEntry.getKey().key().ctx().toString());
		
		if (isMultiTenant) {
			fields.put(DSL.field("tid"), infinispanEntry.getKey().key().tenantID().getValue());
		}
		
		// The encrypted set is stored in its string form through the inherited setJWKs helper.
		setJWKs(fields, infinispanEntry.getValue().toString());
		
		if (isMultiTenant) {
			// The first argument names the key columns, matching the primary key in the DDL for
			// the same tenancy mode.
			return new ImmutableSQLRecord(List.of(DSL.field("ts"), DSL.field("ctx"), DSL.field("tid")), fields);
		} else {
			return new ImmutableSQLRecord(List.of(DSL.field("ts"), DSL.field("ctx")), fields);
		}
	}
	
	
	@Override
	public InfinispanEntry<TimeStampedContextKey, EncryptedJWKSet> toInfinispanEntry(final RetrievedSQLRecord sqlRecord) {
		
		try {
			Instant ts = SQLFieldTransformer.parseInstant(sqlRecord.get("ts", Timestamp.class));
			Context ctx = Context.parse(sqlRecord.get("ctx", String.class));
			// The tid column is read only in multi-tenant mode; otherwise the ContextKey gets a
			// null tenant ID.
			TID tenantID = isMultiTenant ? new TID(sqlRecord.get("tid", String.class)) : null;
		
			TimeStampedContextKey key = new TimeStampedContextKey(ts, new ContextKey(ctx, tenantID));
			
			EncryptedJWKSet value = EncryptedJWKSet.parse(sqlRecord.get("jwks", String.class));
			
			return new InfinispanEntry<>(key, value, null);
			
		} catch (Exception e) {
			// Failures while reading columns or parsing the context or JSON are all rethrown as a
			// PersistenceException.
			throw new PersistenceException(e);
		}
	}
}
