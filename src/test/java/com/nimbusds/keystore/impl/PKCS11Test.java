/*
 * Tests that the key store, set up per tenant for PKCS#11, serves the key pairs held on a SoftHSM2
 * token. A one-time setup points SoftHSM2 at a temporary token directory and initialises a token.
 * It then writes a SunPKCS11 config naming the token's slot and has keytool create an RSA and an
 * EC key pair on it. All tests are skipped when the library or SOFTHSM2_CONF is missing. Each test
 * opens an InfinispanKeyStore over its own in-memory cache manager, stopped after the test, and
 * builds a tenant whose properties enable PKCS#11 for the OP context.
 */
package com.nimbusds.keystore.impl;

import static com.nimbusds.keystore.impl.InfinispanKeyStoreTest.newEncJWK;
import static com.nimbusds.keystore.impl.InfinispanKeyStoreTest.tenant;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.keystore.Context;
import com.nimbusds.keystore.StaticJWKSetException;
import com.nimbusds.openid.connect.provider.jwkset.gen.JWKsGenerator;
import com.nimbusds.tenants.manager.TenantContext;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.infinispan.configuration.cache.ConfigurationBuilder;
import org.infinispan.manager.DefaultCacheManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Keys from a SoftHSM2 token through SunPKCS11; SOFTHSM2_CONF is set by the pom's surefire configuration.
class PKCS11Test {

	/**
	 * This path is checked by assumeTrue before any setup and is written as the library of the
	 * SunPKCS11 config.
	 */
	static final String LIB = "/usr/lib/softhsm/libsofthsm2.so";

	/**
	 * JUnit creates one directory for the whole class; it holds the token files and pkcs11.cfg.
	 */
	@TempDir
	static Path dir;

	/**
	 * Written by initToken and read by pkcs11Tenant, so tenants can only be built after the class
	 * setup has run.
	 */
	static Path cfg;

	static String run(final String... cmd) throws Exception {
		// Error output is merged into standard output, so on a non-zero exit the assertion message
		// shows everything the command printed.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so a child that fills the pipe cannot
		// block waiting for it to be read.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	// A fresh token with an RSA and an EC key, each with a self-signed certificate made by keytool.
	@BeforeAll
	static void initToken() throws Exception {
		String conf = System.getenv("SOFTHSM2_CONF");
		assumeTrue(Files.exists(Path.of(LIB)) && conf != null, "SoftHSM2 not installed or SOFTHSM2_CONF not set");
		Files.createDirectories(Path.of(conf).getParent());
		// The token directory is the fresh temporary directory, so every run starts with no
		// tokens.
		Files.writeString(Path.of(conf), "directories.tokendir = " + dir + "\nobjectstore.backend = file\n");
		// The greedy regex keeps the digits after the last "slot " in the output; output ending
		// "slot 42" gives "42". Output with no match is kept whole.
		String slot = run("softhsm2-util", "--init-token", "--free", "--label", "keystore", "--pin", "1234", "--so-pin", "5678")
			.replaceAll("(?s).*slot (\\d+).*", "$1");
		cfg = Files.writeString(dir.resolve("pkcs11.cfg"), "name = SoftHSM2\nlibrary = " + LIB + "\nslot = " + slot + "\n");
		// Each array holds the alias, the key algorithm, a size option and its value.
		for (String[] key: List.of(new String[]{"rsa1", "RSA", "-keysize", "2048"}, new String[]{"ec1", "EC", "-groupname", "secp256r1"})) {
			// Runs keytool from the running JDK on the token, with the user PIN as the store
			// password; the alias becomes the key ID.
			run(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-keystore", "NONE", "-storetype", "PKCS11", "-providerClass", "sun.security.pkcs11.SunPKCS11",
				"-providerArg", cfg.toString(), "-storepass", "1234",
				"-alias", key[0], "-keyalg", key[1], key[2], key[3], "-dname", "CN=" + key[0]);
		}
	}

	final DefaultCacheManager cacheManager = new DefaultCacheManager();

	@AfterEach
	void stop() {
		cacheManager.stop();
	}

	InfinispanKeyStore newKeyStore() throws Exception {
		cacheManager.defineConfiguration(InfinispanKeyStore.JWKS_MAP_NAME, new ConfigurationBuilder().build());
		cacheManager.defineConfiguration(InfinispanKeyStore.JWKS_HISTORY_MAP_NAME, new ConfigurationBuilder().build());
		// The third argument opens a file by its path, as the PKCS#11 config file must be read
		// from disk.
		return new InfinispanKeyStore(newEncJWK(16), cacheManager, path -> new FileInputStream(path));
	}

	static TenantContext pkcs11Tenant(final String... more) {
		// The given name/value pairs are appended after the three PKCS#11 settings.
		List<String> props = new ArrayList<>(List.of("keyStore.pkcs11.op.enabled", "true",
			"keyStore.pkcs11.op.configFile", cfg.toString(), "keyStore.pkcs11.op.password", "1234"));
		props.addAll(List.of(more));
		return tenant(props.toArray(String[]::new));
	}

	static Set<String> kids(final List<JWK> keys) {
		// Key order is ignored, and duplicate IDs collapse into one.
		return keys.stream().map(JWK::getKeyID).collect(Collectors.toSet());
	}

	@Test
	void pkcs11ModeServesTokenKeysAndRefusesGenerate() throws Exception {
		InfinispanKeyStore keyStore = newKeyStore();
		TenantContext t = pkcs11Tenant();

		JWKSet jwkSet = keyStore.get(Context.OP, t);

		// The set holds exactly the two token aliases as key IDs.
		assertEquals(Set.of("rsa1", "ec1"), kids(jwkSet.getKeys()));
		assertEquals("RSA", jwkSet.getKeyByKeyId("rsa1").getKeyType());
		assertEquals("EC", jwkSet.getKeyByKeyId("ec1").getKeyType());
		// Every key is backed by the Java key store, keeps its private part and is marked for
		// signing.
		assertTrue(jwkSet.getKeys().stream().allMatch(jwk -> jwk.getKeyStore() != null && jwk.isPrivate() && "sig".equals(jwk.getKeyUse())));
		// Keys cannot be generated while the set comes from the token.
		assertThrows(StaticJWKSetException.class, () -> keyStore.generate(Context.OP, Set.of(), t));
	}

	@Test
	void pkcs11WithStaticServesHSMKeysFirst() throws Exception {
		// toString(false) keeps the private parts, so the static set is configured with full keys.
		JWKSet staticSet = JWKsGenerator.OP.generate(2048, true, m -> {});
		TenantContext t = pkcs11Tenant("keyStore.staticJWKSet.op", staticSet.toString(false));

		List<JWK> keys = newKeyStore().get(Context.OP, t).getKeys();

		// The two token keys come first, in either order, followed by the static keys in their
		// configured order.
		assertEquals(Set.of("rsa1", "ec1"), kids(keys.subList(0, 2)));
		assertEquals(staticSet.getKeys(), keys.subList(2, keys.size()));
	}

	// A set without an RSA signing key fails on every get, not only the first that loads it.
	@Test
	void pkcs11SetWithoutMinimumKeysIsRefusedOnEachGet() throws Exception {
		InfinispanKeyStore keyStore = newKeyStore();
		// Limiting the key IDs to the EC key leaves no RSA signing key; the second tenant adds
		// only a symmetric static key, which does not supply one either.
		TenantContext pkcs11 = pkcs11Tenant("keyStore.pkcs11.op.keyIDs", "ec1");
		TenantContext withStatic = pkcs11Tenant("keyStore.pkcs11.op.keyIDs", "ec1",
			"keyStore.staticJWKSet.op", "{\"keys\":[{\"kty\":\"oct\",\"kid\":\"s1\",\"k\":\"AAAAAAAAAAAAAAAAAAAAAA\"}]}");

		// Each tenant is used twice, so a failure on the first get must not leave a set that later
		// gets return.
		for (TenantContext t: List.of(pkcs11, pkcs11, withStatic, withStatic)) {
			assertThrows(StoreException.class, () -> keyStore.get(Context.OP, t));
		}
	}
}
