/*
 * Tests an InfinispanKeyStore that runs on a local cache manager with two caches: generation,
 * rotation, removal, revoking keys as compromised, import checks, bootstrapping from tenant
 * properties, static sets, encryption at rest, and configuration parsing. Each test builds its
 * store with newKeyStore on this instance's cache manager, which is stopped after each test. Most
 * calls share the context t, whose tenant ID is null.
 */
package com.nimbusds.keystore.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyRevocation;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.keystore.Context;
import com.nimbusds.keystore.GlobalConfiguration;
import com.nimbusds.keystore.InvalidJWKSetException;
import com.nimbusds.keystore.JWKIDNotFoundException;
import com.nimbusds.keystore.JWKNotInRevokedStateException;
import com.nimbusds.keystore.JWKSetAlreadyPresentException;
import com.nimbusds.keystore.JWKSetNotPresentException;
import com.nimbusds.keystore.RevokeAllActiveKeysAsCompromised;
import com.nimbusds.keystore.StaticJWKSetException;
import com.nimbusds.keystore.TenantConfiguration;
import com.nimbusds.openid.connect.provider.jwkset.gen.JWKsGenerator;
import com.nimbusds.tenants.manager.TenantContext;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.infinispan.configuration.cache.ConfigurationBuilder;
import org.infinispan.manager.DefaultCacheManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class InfinispanKeyStoreTest {

	/**
	 * Wraps random bytes of the given length as an oct JWK with kid "enc". newKeyStore passes a
	 * 16-byte one to the store, and configurationParseErrors expects GlobalConfiguration to reject
	 * a 32-byte one given as keyStore.encJWK.
	 */
	public static OctetSequenceKey newEncJWK(final int bytes) throws Exception {
		byte[] k = new byte[bytes];
		new SecureRandom().nextBytes(k);
		return OctetSequenceKey.parse("{\"kty\":\"oct\",\"kid\":\"enc\",\"k\":\"" + Base64URL.encode(k) + "\"}");
	}

	/**
	 * Reads the arguments as alternating names and values, e.g. tenant("a", "1", "b", "2") sets
	 * a=1 and b=2, and builds a context with a null tenant ID.
	 */
	static TenantContext tenant(final String... props) {
		Properties p = new Properties();
		for (int i = 0; i < props.length; i += 2) {
			p.setProperty(props[i], props[i + 1]);
		}
		return new TenantContext(null, p);
	}

	final DefaultCacheManager cacheManager = new DefaultCacheManager();

	/**
	 * Defines default configurations for the two caches named by the store's constants, then
	 * builds the store with a random 16-byte encryption key and a lambda that returns null for any
	 * input.
	 */
	InfinispanKeyStore newKeyStore() throws Exception {
		cacheManager.defineConfiguration(InfinispanKeyStore.JWKS_MAP_NAME, new ConfigurationBuilder().build());
		cacheManager.defineConfiguration(InfinispanKeyStore.JWKS_HISTORY_MAP_NAME, new ConfigurationBuilder().build());
		return new InfinispanKeyStore(newEncJWK(16), cacheManager, path -> null);
	}

	final TenantContext t = tenant();

	@AfterEach
	void stop() {
		cacheManager.stop();
	}

	/**
	 * Collects the sets that getHistory hands to the callback for the OP context and drops their
	 * timestamps.
	 */
	List<JWKSet> history(final InfinispanKeyStore keyStore) {
		List<JWKSet> history = new ArrayList<>();
		keyStore.getHistory(Context.OP, (ts, jwkSet) -> history.add(jwkSet), t);
		return history;
	}

	@Test
	void generateThenGetAndPeek() throws Exception {
		InfinispanKeyStore keyStore = newKeyStore();
		// An empty store gives null rather than throwing.
		assertNull(keyStore.peek(Context.OP, true, t));

		JWKSet jwkSet = keyStore.generate(Context.OP, Set.of(), t);
		// Generating with no options gives RSA, EC and OKP keys in that order, all with private
		// parts.
		assertEquals(List.of("RSA", "EC", "OKP"), jwkSet.getKeys().stream().map(jwk -> jwk.getKeyType().toString()).toList());
		assertTrue(jwkSet.getKeys().stream().allMatch(JWK::isPrivate));

		assertEquals(jwkSet, keyStore.get(Context.OP, t));
		assertEquals(jwkSet, keyStore.peek(Context.OP, true, t));
		assertEquals(1, history(keyStore).size());
		// A second generate without options is refused once a set exists.
		assertThrows(JWKSetAlreadyPresentException.class, () -> keyStore.generate(Context.OP, Set.of(), t));
	}

	@Test
	void rotateReturnsNewKeysAndSupersedesOld() throws Exception {
		InfinispanKeyStore keyStore = newKeyStore();
		// Rotation needs an existing set.
		assertThrows(JWKSetNotPresentException.class, () -> keyStore.rotate(Context.FEDERATION, Set.of(), t));
		JWKSet old = keyStore.generate(Context.FEDERATION, Set.of(), t);

		JWKSet rotated = keyStore.rotate(Context.FEDERATION, Set.of(), t);

		JWKSet current = keyStore.peek(Context.FEDERATION, true, t);
		// After rotation the current set keeps every old key and adds as many new ones; three old
		// keys would give six.
		assertEquals(old.getKeys().size() * 2, current.getKeys().size());
		for (JWK jwk: rotated.getKeys()) {
			// New key IDs differ from all old ones, the new keys carry no revocation, and each old
			// key is marked SUPERSEDED.
			assertNull(old.getKeyByKeyId(jwk.getKeyID()));
			assertNull(current.getKeyByKeyId(jwk.getKeyID()).getKeyRevocation());
		}
		for (JWK jwk: old.getKeys()) {
			assertEquals(KeyRevocation.Reason.SUPERSEDED, current.getKeyByKeyId(jwk.getKeyID()).getKeyRevocation().getReason());
		}
	}

	@Test
	void removeOnlyRevokedKeys() throws Exception {
		InfinispanKeyStore keyStore = newKeyStore();
		// rotate returns only the new keys, so newKid belongs to an active key and oldKid to a
		// superseded one.
		String oldKid = keyStore.generate(Context.OP, Set.of(), t).getKeys().get(0).getKeyID();
		String newKid = keyStore.rotate(Context.OP, Set.of(), t).getKeys().get(0).getKeyID();

		assertThrows(JWKIDNotFoundException.class, () -> keyStore.remove(Context.OP, "no-such-kid", t));
		// An active key can't be removed; only a revoked one can.
		assertThrows(JWKNotInRevokedStateException.class, () -> keyStore.remove(Context.OP, newKid, t));

		keyStore.remove(Context.OP, oldKid, t);
		assertNull(keyStore.peek(Context.OP, true, t).getKeyByKeyId(oldKid));
		assertNotNull(keyStore.peek(Context.OP, false, t).getKeyByKeyId(newKid));
	}

	@Test
	void generateRevokingAllAsCompromisedKeepsRevokedSetInHistory() throws Exception {
		InfinispanKeyStore keyStore = newKeyStore();
		JWKSet first = keyStore.generate(Context.OP, Set.of(), t);

		// With this option, generate runs over an existing set instead of throwing and makes a new
		// current set.
		JWKSet second = keyStore.generate(Context.OP, Set.of(RevokeAllActiveKeysAsCompromised.INSTANCE), t);

		assertNotEquals(first, second);
		assertEquals(second, keyStore.get(Context.OP, t));
		// History must hold a set the size of first in which every key is from first and marked
		// COMPROMISED.
		assertTrue(history(keyStore).stream().anyMatch(jwkSet ->
			jwkSet.getKeys().size() == first.getKeys().size() && jwkSet.getKeys().stream().allMatch(jwk ->
				first.getKeyByKeyId(jwk.getKeyID()) != null && jwk.getKeyRevocation() != null &&
				jwk.getKeyRevocation().getReason() == KeyRevocation.Reason.COMPROMISED)));
	}

	@Test
	void importRequiresRSASigningKey() throws Exception {
		InfinispanKeyStore keyStore = newKeyStore();
		// Keeps the second and third generated keys and drops the first, which the test takes to
		// be the RSA key.
		JWKSet noRSA = new JWKSet(JWKsGenerator.OP.generate(2048, false, m -> {}).getKeys().subList(1, 3));

		assertThrows(InvalidJWKSetException.class, () -> keyStore.validateAndImport(Context.OP, noRSA, t));
		// A rejected import leaves the context empty.
		assertNull(keyStore.peek(Context.OP, true, t));
	}

	@Test
	void getBootstrapsByImportOrGeneration() throws Exception {
		InfinispanKeyStore keyStore = newKeyStore();
		JWKSet toImport = JWKsGenerator.OP.generate(2048, true, m -> {});
		// Supplies the OP set as JSON with its private parts, an import deadline 60 seconds ahead
		// in epoch seconds, and turns off federation generation.
		TenantContext importing = tenant(
			"keyStore.importIfEmpty.op", toImport.toString(false),
			"keyStore.importExp", String.valueOf(Instant.now().getEpochSecond() + 60),
			"keyStore.generateIfEmpty.federation", "false");

		// The first get on the empty OP context imports the configured set. Federation stays null
		// because generation is off for it.
		assertEquals(toImport, keyStore.get(Context.OP, importing));
		assertNull(keyStore.get(Context.FEDERATION, importing));
	}

	@Test
	void staticModeRefusesModifications() throws Exception {
		InfinispanKeyStore keyStore = newKeyStore();
		JWKSet staticSet = JWKsGenerator.OP.generate(2048, true, m -> {});
		// The static set is given as Base64URL of its JSON.
		TenantContext st = tenant("keyStore.staticJWKSet.op", Base64URL.encode(staticSet.toString(false)).toString());

		assertEquals(staticSet, keyStore.get(Context.OP, st));
		// Every operation that changes the set throws StaticJWKSetException for a static context.
		assertThrows(StaticJWKSetException.class, () -> keyStore.generate(Context.OP, Set.of(), st));
		assertThrows(StaticJWKSetException.class, () -> keyStore.validateAndImport(Context.OP, staticSet, st));
		assertThrows(StaticJWKSetException.class, () -> keyStore.rotate(Context.OP, Set.of(), st));
		assertThrows(StaticJWKSetException.class, () -> keyStore.revokeAllAsCompromised(Context.OP, st));
		assertThrows(StaticJWKSetException.class, () -> keyStore.remove(Context.OP, "kid", st));
	}

	@Test
	void storedSetIsEncrypted() throws Exception {
		InfinispanKeyStore keyStore = newKeyStore();
		JWKSet jwkSet = keyStore.generate(Context.OP, Set.of(), t);

		// Reads the raw cache entry directly, keyed by the OP context and the null tenant ID that
		// t has.
		TimeStampedEncryptedJWKSet stored = cacheManager.<ContextKey, TimeStampedEncryptedJWKSet>getCache(InfinispanKeyStore.JWKS_MAP_NAME).get(new ContextKey(Context.OP, null));
		String json = stored.encryptedJWKSet().toString();
		for (JWK jwk: jwkSet.getKeys()) {
			// No key's private "d" value appears in the stored JSON, but a "prv" member name does,
			// and decrypting with the store's own encryption gives back the generated set.
			assertFalse(json.contains((String) jwk.toJSONObject().get("d")));
		}
		assertTrue(json.contains("\"prv\""));
		assertEquals(jwkSet, keyStore.getJWKSetEncryption().decryptJWKSet(EncryptedJWKSet.parse(json)));
	}

	@Test
	void configurationParseErrors() throws Exception {
		// A 1024-bit default RSA size is rejected.
		assertThrows(ConfigurationException.class, () -> new TenantConfiguration(tenant("keyStore.defaultRSAKeySize", "1024").getTenantProperties()));
		// A deadline two days ahead is rejected, while the 60-second one in
		// getBootstrapsByImportOrGeneration is accepted.
		assertThrows(ConfigurationException.class, () -> new TenantConfiguration(tenant(
			"keyStore.importIfEmpty.op", JWKsGenerator.OP.generate(2048, true, m -> {}).toString(false),
			"keyStore.importExp", String.valueOf(Instant.now().getEpochSecond() + 2 * 86400)).getTenantProperties()));
		assertThrows(ConfigurationException.class, () -> new GlobalConfiguration(tenant("keyStore.encJWK", com.nimbusds.jose.util.JSONObjectUtils.toJSONString(newEncJWK(32).toJSONObject())).getTenantProperties()));
	}

	@Test
	void staticSetPrecedence() throws Exception {
		String set1 = JWKsGenerator.OP.generate(2048, true, m -> {}).toString(false);
		String set2 = JWKsGenerator.OP.generate(2048, true, m -> {}).toString(false);
		// keyStore.staticJWKSet.op wins over jose.jwkSet and accepts raw JSON here, as well as
		// Base64URL elsewhere. jose.jwkSet in turn wins over the /WEB-INF/jwkSet.json entry, and
		// the federation file entry feeds the FEDERATION context.
		assertEquals(JWKSet.parse(set1), new TenantConfiguration(tenant("keyStore.staticJWKSet.op", set1, "jose.jwkSet", set2).getTenantProperties()).staticJWKSet.get(Context.OP));
		assertEquals(JWKSet.parse(set2), new TenantConfiguration(tenant("jose.jwkSet", set2, "file:/WEB-INF/jwkSet.json", set1).getTenantProperties()).staticJWKSet.get(Context.OP));
		assertEquals(JWKSet.parse(set1), new TenantConfiguration(tenant("file:/WEB-INF/federationJWKSet.json", set1).getTenantProperties()).staticJWKSet.get(Context.FEDERATION));
	}
}
