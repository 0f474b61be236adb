/*
 * Deploys the web app of src/main/webapp in an embedded Jetty on a free port and drives its REST
 * API over HTTP. start sets the encryption key, the SHA-256 of the API token, the data directory
 * and any extra name/value pairs as system properties before the server starts. stop, after each
 * test, stops Jetty and clears every property in SETTINGS, so no setting carries into the next
 * test. call sends form-encoded requests, with the bearer token unless headers are given. The
 * tests cover generate, rotate, history, delete, token and tenant checks, and persistence across a
 * restart with the same data directory.
 */
package com.nimbusds.keystore.rest;

import static org.junit.jupiter.api.Assertions.*;

import com.nimbusds.jose.util.JSONArrayUtils;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.keystore.impl.InfinispanKeyStoreTest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The web app of src/main/webapp deployed in Jetty, as the README starts it.
 */
class KeyStoreWebAPITest {

	/**
	 * Only its SHA-256 is configured in the app; requests send the token itself.
	 */
	static final String TOKEN = "test-token";

	/**
	 * Every property start may set; a name passed to start but missing here would stay set for
	 * later tests.
	 */
	static final List<String> SETTINGS = List.of("keyStore.encJWK", "keyStore.apiAccessTokenSHA256", "infinispan.dataDir",
		"infinispan.configurationFile", "tenants.configurationFile", "keyStore.sql.url", "keyStore.staticJWKSet.op");

	/**
	 * Made once and kept, so a restart in the same run decrypts stored sets with the same key.
	 */
	static String ENC_JWK;

	Server server;

	String url;

	/**
	 * Extra settings come as name/value pairs, so their count must be even.
	 */
	void start(final Path dataDir, final String... settings) throws Exception {
		ENC_JWK = ENC_JWK != null ? ENC_JWK : JSONObjectUtils.toJSONString(InfinispanKeyStoreTest.newEncJWK(16).toJSONObject());
		System.setProperty("keyStore.encJWK", ENC_JWK);
		System.setProperty("keyStore.apiAccessTokenSHA256", sha256(TOKEN));
		System.setProperty("infinispan.dataDir", dataDir.toString());
		for (int i = 0; i < settings.length; i += 2) {
			System.setProperty(settings[i], settings[i + 1]);
		}
		// Port 0 lets the system choose a free port; the port actually bound is read back once the
		// server has started.
		server = new Server(0);
		WebAppContext webapp = new WebAppContext();
		webapp.setWar("src/main/webapp");
		webapp.setContextPath("/");
		// Classes are loaded from the test class path first.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterEach
	void stop() throws Exception {
		server.stop();
		SETTINGS.forEach(System::clearProperty);
	}

	static String sha256(final String s) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes()));
	}

	/**
	 * The extra headers alternate name and value; this overload sends no Authorization unless it
	 * is among them.
	 */
	HttpResponse<String> call(final String method, final String path, final String body, final String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + path))
			.method(method, body != null ? HttpRequest.BodyPublishers.ofString(body) : HttpRequest.BodyPublishers.noBody())
			.header("Content-Type", "application/x-www-form-urlencoded");
		if (headers.length > 0) {
			request.headers(headers);
		}
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	HttpResponse<String> call(final String method, final String path, final String body) throws Exception {
		// The default call authorises with the configured token.
		return call(method, path, body, "Authorization", "Bearer " + TOKEN);
	}

	@SuppressWarnings("unchecked")
	static List<Map<String,Object>> keys(final HttpResponse<String> response) throws Exception {
		return (List<Map<String,Object>>) JSONObjectUtils.parse(response.body()).get("keys");
	}

	@Test
	void getAndGenerate() throws Exception {
		start(Files.createTempDirectory("ks"));
		// No set exists yet, so the get is 404.
		assertEquals(404, call("GET", "/op", null).statusCode());

		// With EdDSA turned off, generation gives two keys, and private parts come back masked.
		HttpResponse<String> generated = call("POST", "/op/generate", "no_eddsa=true");
		assertEquals(201, generated.statusCode());
		assertEquals(2, keys(generated).size());
		assertEquals("********", keys(generated).get(0).get("d"));

		// A later get returns exactly the body of the generate response.
		assertEquals(generated.body(), call("GET", "/op", null).body());
		// A second generate for op is refused, as a set already exists; federation has none yet,
		// so its 400 comes from the rsa=1000 parameter.
		assertEquals(400, call("POST", "/op/generate", "").statusCode());
		assertEquals(400, call("POST", "/federation/generate", "rsa=1000").statusCode());
	}

	@Test
	void rotateHistoryAndDelete() throws Exception {
		start(Files.createTempDirectory("ks"));
		// Rotating before any set exists gives 400.
		assertEquals(400, call("POST", "/federation/rotate", "").statusCode());
		String oldKid = (String) keys(call("POST", "/federation/generate", "")).get(0).get("kid");

		HttpResponse<String> rotated = call("POST", "/federation/rotate", "");
		assertEquals(200, rotated.statusCode());
		assertEquals(2, keys(rotated).size());
		// Four keys after rotation: the two old ones beside the two new, and history holds two
		// entries.
		assertEquals(4, keys(call("GET", "/federation", null)).size());
		assertTrue(call("GET", "/federation/history", null).body().matches("\\[\\{.*},\\{.*}]"));

		// A current key cannot be deleted; the rotated-out key is deleted once, after which it is
		// not found.
		assertEquals(400, call("DELETE", "/federation/" + keys(rotated).get(0).get("kid"), null).statusCode());
		assertEquals(204, call("DELETE", "/federation/" + oldKid, null).statusCode());
		assertEquals(404, call("DELETE", "/federation/" + oldKid, null).statusCode());
	}

	@Test
	void tokenAndContextRefused() throws Exception {
		start(Files.createTempDirectory("ks"));
		// Only an Accept header is sent, so the request carries no token and gets a Bearer
		// challenge.
		HttpResponse<String> noToken = call("GET", "/op", null, "Accept", "application/json");
		assertEquals(401, noToken.statusCode());
		assertTrue(noToken.headers().firstValue("WWW-Authenticate").orElseThrow().startsWith("Bearer"));
		assertEquals(401, call("GET", "/op", null, "Authorization", "Bearer wrong").statusCode());
		// An unknown context gives 400.
		assertEquals(400, call("GET", "/nosuch", null).statusCode());
	}

	@Test
	void setAndHistorySurviveRestart() throws Exception {
		Path dataDir = Files.createTempDirectory("ks");
		start(dataDir);
		String generated = call("POST", "/op/generate", "").body();
		String history = call("GET", "/op/history", null).body();
		// Stopping clears the properties; the second start sets them again with the same
		// encryption key and data directory.
		stop();

		start(dataDir);
		assertEquals(generated, call("GET", "/op", null).body());
		assertEquals(history, call("GET", "/op/history", null).body());
	}

	@Test
	void tenantsHaveTheirOwnSetsAndTokens() throws Exception {
		Path tenants = Files.createTempFile("tenants", ".properties");
		// Tenants t1 and t2 each have their own token hash, while t3 has none.
		Files.writeString(tenants, "t1.issuer=https://t1.example.com\nt1.keyStore.apiAccessTokenSHA256=" + sha256("token-1") +
			"\nt2.issuer=https://t2.example.com\nt2.keyStore.apiAccessTokenSHA256=" + sha256("token-2") + "\nt3.issuer=https://t3.example.com\n");
		String db = "jdbc:h2:mem:tenants;DB_CLOSE_DELAY=-1";
		// The global token hash is blanked, and sets go to an in-memory H2 database through the
		// SQL configuration.
		start(Files.createTempDirectory("ks"), "keyStore.apiAccessTokenSHA256", "", "tenants.configurationFile", tenants.toString(),
			"infinispan.configurationFile", "/WEB-INF/infinispan-sql.xml", "keyStore.sql.url", db);

		// A tenant is chosen by the Tenant-ID header or, in the calls to t2, by the Issuer header.
		HttpResponse<String> t1 = call("POST", "/op/generate", "", "Authorization", "Bearer token-1", "Tenant-ID", "t1");
		assertEquals(201, t1.statusCode());
		// t2 has no set yet, so the get is 404 even with a valid token.
		assertEquals(404, call("GET", "/op", null, "Authorization", "Bearer token-2", "Issuer", "https://t2.example.com").statusCode());
		HttpResponse<String> t2 = call("POST", "/op/generate", "", "Authorization", "Bearer token-2", "Issuer", "https://t2.example.com");
		assertNotEquals(keys(t1).get(0).get("kid"), keys(t2).get(0).get("kid"));
		assertEquals(t1.body(), call("GET", "/op", null, "Authorization", "Bearer token-1", "Tenant-ID", "t1").body());
		assertEquals(1, JSONArrayUtils.parse(call("GET", "/op/history", null, "Authorization", "Bearer token-2", "Tenant-ID", "t2").body()).size());

		// t1's token on t2 gives 401, t3 has no token configured and gives 403, an unknown tenant
		// gives 400, and so does a request naming no tenant.
		assertEquals(401, call("GET", "/op", null, "Authorization", "Bearer token-1", "Tenant-ID", "t2").statusCode());
		assertEquals(403, call("GET", "/op", null, "Authorization", "Bearer token-1", "Tenant-ID", "t3").statusCode());
		assertEquals(400, call("GET", "/op", null, "Authorization", "Bearer token-1", "Tenant-ID", "t4").statusCode());
		assertEquals(400, call("GET", "/op", null, "Authorization", "Bearer token-1").statusCode());
		// The jwks table holds rows for exactly the two tenants that generated sets.
		try (ResultSet rs = DriverManager.getConnection(db, "sa", "").createStatement().executeQuery("SELECT COUNT(DISTINCT tid) FROM jwks")) {
			rs.next();
			assertEquals(2, rs.getInt(1));
		}
	}
}
