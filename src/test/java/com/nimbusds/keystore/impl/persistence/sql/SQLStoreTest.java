/*
 * Runs generate, get and rotate of InfinispanKeyStore over the SQL store of infinispan-sql.xml,
 * once per dialect, checking the tables over plain JDBC after each phase. Each run puts the JDBC
 * settings into the properties used to parse the XML and drops both tables. It generates a set
 * through one cache manager and stops it, then opens a second manager so reads must come from the
 * database. Dialects without a configured URL are skipped.
 */
package com.nimbusds.keystore.impl.persistence.sql;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.keystore.Context;
import com.nimbusds.keystore.impl.InfinispanKeyStore;
import com.nimbusds.tenants.manager.TenantContext;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.Set;

import org.infinispan.configuration.parsing.ParserRegistry;
import org.infinispan.manager.DefaultCacheManager;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The key store over the SQL store of {@code WEB-INF/infinispan-sql.xml}: H2
 * always, PostgreSQL and MariaDB when their JDBC URL is set, as system
 * property or environment variable ({@code keyStore.sql.pg.url} or
 * {@code KEYSTORE_SQL_PG_URL}, and {@code .user}, {@code .password}; the same
 * with {@code mysql}).
 */
class SQLStoreTest {

	static String setting(final String name) {
		// The system property wins; otherwise the environment variable with dots turned to
		// underscores and upper-cased is used, so keyStore.sql.pg.url falls back to
		// KEYSTORE_SQL_PG_URL.
		return System.getProperty(name, System.getenv(name.replace('.', '_').toUpperCase()));
	}

	final TenantContext t = new TenantContext(null, new Properties());

	/**
	 * Set at the start of each run; newCacheManager and query both read it.
	 */
	Properties settings;

	OctetSequenceKey encJWK;

	DefaultCacheManager newCacheManager() throws Exception {
		return new DefaultCacheManager(new ParserRegistry(getClass().getClassLoader(), false, settings)
			.parse(Path.of("src/main/webapp/WEB-INF/infinispan-sql.xml").toUri().toURL()), true);
	}

	String query(final String sql) throws Exception {
		// Each call opens and closes its own connection.
		try (Connection con = DriverManager.getConnection(settings.getProperty("keyStore.sql.url"), settings.getProperty("keyStore.sql.user"), settings.getProperty("keyStore.sql.password"));
		     Statement st = con.createStatement()) {
			// Statements other than SELECT are executed and give null; a SELECT gives the first
			// column of its first row as a string.
			if (! sql.startsWith("SELECT")) {
				st.execute(sql);
				return null;
			}
			ResultSet rs = st.executeQuery(sql);
			rs.next();
			return rs.getString(1);
		}
	}

	@ParameterizedTest
	@CsvSource({"H2, h2", "POSTGRES_9_5, pg", "MYSQL, mysql"})
	void generateReadRotate(final String dialect, final String db) throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after the last connection
		// closes, which happens after every query call and store shutdown.
		String url = dialect.equals("H2") ? "jdbc:h2:mem:keystore;DB_CLOSE_DELAY=-1" : setting("keyStore.sql." + db + ".url");
		assumeTrue(url != null, "No JDBC URL for " + dialect);
		settings = new Properties();
		settings.setProperty("keyStore.sql.url", url);
		settings.setProperty("keyStore.sql.user", dialect.equals("H2") ? "sa" : setting("keyStore.sql." + db + ".user"));
		settings.setProperty("keyStore.sql.password", dialect.equals("H2") ? "" : setting("keyStore.sql." + db + ".password"));
		settings.setProperty("keyStore.sql.dialect", dialect);
		t.getTenantProperties().setProperty("keyStore.jwkSetCacheLifetime", "0");
		byte[] k = new byte[16];
		new SecureRandom().nextBytes(k);
		// A random 16-byte symmetric key with ID "enc" encrypts the stored sets.
		encJWK = OctetSequenceKey.parse("{\"kty\":\"oct\",\"kid\":\"enc\",\"k\":\"" + Base64URL.encode(k) + "\"}");
		// Both tables are dropped so the counts below reflect this run only.
		query("DROP TABLE IF EXISTS jwks");
		query("DROP TABLE IF EXISTS jwks_history");

		DefaultCacheManager cacheManager = newCacheManager();
		JWKSet generated = new InfinispanKeyStore(encJWK, cacheManager, path -> null).generate(Context.OP, Set.of(), t);
		// Stopping the first manager before the second starts means the get below cannot be
		// answered from memory.
		cacheManager.stop();
		assertEquals("1", query("SELECT COUNT(*) FROM jwks WHERE ctx = 'op'"));
		assertEquals("1", query("SELECT COUNT(*) FROM jwks_history WHERE ctx = 'op'"));
		// Keeps the stored row to show below that rotation rewrote it.
		String row = query("SELECT jwks FROM jwks");

		cacheManager = newCacheManager();
		try {
			InfinispanKeyStore keyStore = new InfinispanKeyStore(encJWK, cacheManager, path -> null);
			assertEquals(generated, keyStore.get(Context.OP, t));
			keyStore.rotate(Context.OP, Set.of(), t);
			// After rotation the set holds the new keys beside the old ones, twice the generated
			// count.
			assertEquals(2 * generated.getKeys().size(), keyStore.get(Context.OP, t).getKeys().size());
			// A one-element array is used because the lambda cannot assign a local variable.
			int[] history = {0};
			keyStore.getHistory(Context.OP, (ts, jwkSet) -> history[0]++, t);
			// One history entry from generate and one from rotate.
			assertEquals(2, history[0]);
		} finally {
			cacheManager.stop();
		}
		// The current set stays one row, replaced in place, while history gains a row.
		assertEquals("1", query("SELECT COUNT(*) FROM jwks"));
		assertNotEquals(row, query("SELECT jwks FROM jwks"));
		assertEquals("2", query("SELECT COUNT(*) FROM jwks_history"));
	}
}
