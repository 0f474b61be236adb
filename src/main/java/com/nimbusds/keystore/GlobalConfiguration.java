package com.nimbusds.keystore;

import com.nimbusds.common.config.ConfigurationException;
import com.nimbusds.common.config.LoggableConfiguration;
import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.openid.connect.provider.jwkset.JWKsSpec;
import com.thetransactioncompany.util.PropertyParseException;
import com.thetransactioncompany.util.PropertyRetriever;

import java.text.ParseException;
import java.util.Properties;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Global key store configuration for the server instance. These settings
 * use the prefix {@code keyStore.}
 */
@Immutable
public final class GlobalConfiguration implements LoggableConfiguration {


	/**
	 * The property prefix.
	 */
	public static final String PREFIX = "keyStore.";


	/**
	 * Filename where to store the optional key store AES encryption JWK. For
	 * production purposes this file must be set to be readable by the owner
	 * only.
	 */
	public static final String ENC_JWK_FILENAME = "/WEB-INF/keyStoreEncJWK.json";


	/**
	 * Thumbprint of the demo 128 bit AES encryption JWK for development
	 * purposes.
	 */
	public static final Base64URL DEMO_ENC_JWK_THUMBPRINT = new Base64URL("EjhINBvDjzr-KPv7IP6Ty5XQiFBM34Mh3NoBv8kcNao");


	/**
	 * The key store AES encryption JWK, {@code null} if not configured.
	 */
	public final @Nullable OctetSequenceKey encJWK;


	/**
	 * Parses an encryption JWK from the specified value.
	 *
	 * @param key The property key.
	 * @param v   The association value, in Base64URL or JSON format.
	 *
	 * @return The parsed encryption JWK.
	 * @throws PropertyParseException On a parse exception.
	 */
	private static OctetSequenceKey parseEncJWK(final String key, final String v)
		throws PropertyParseException {

		String jwkString;

		// A value whose trimmed form starts with "{" is taken as the JSON JWK itself. Any other
		// value is treated as the Base64URL encoding of that JSON.
		if (v.trim().startsWith("{")) {
			// Plain JSON
			jwkString = v;
		} else {
			jwkString = new Base64URL(v).decodeToString();
		}

		OctetSequenceKey encJWK;

		try {
			encJWK = OctetSequenceKey.parse(jwkString);

		} catch (ParseException e) {
			throw new PropertyParseException("Invalid key store AES encryption JWK: " + e.getMessage(), key);
		}

		// size() is the key length in bits, so only a 16-byte AES key is accepted.
		if (encJWK.size() != 128) {
			throw new PropertyParseException("The key store AES encryption JWK must be 128 bits", key);
		}

		// The key must also satisfy the key store key matcher; the error message lists the
		// properties it requires.
		if (! JWKsSpec.KeyStore.KEY_MATCHER.matches(encJWK)) {
			throw new PropertyParseException("Invalid key store AES encryption JWK, required properties: " + JWKsSpec.KeyStore.KEY_MATCHER, key);
		}

		return encJWK;
	}


	/**
	 * Creates a new key store configuration with the properties from the
	 * specified
	 * {@link Properties} instance and the optional {@value #ENC_JWK_FILENAME}
	 * file.
	 *
	 * @param props The server properties. Must not be {@code null}.
	 *
	 * @throws ConfigurationException On a configuration error.
	 */
	public GlobalConfiguration(final Properties props)
		throws ConfigurationException {

		var pr = new PropertyRetriever(props, true);

		try {
			// Encryption JWK
			final String encJWKString = pr.getOptString(PREFIX + "encJWK", null);

			// The optional encryption JWK file contents are looked up under the key "file:" plus
			// the filename.
			final String encJWKFileString = pr.getOptString("file:" + ENC_JWK_FILENAME, null);

			// A blank property value counts as unset, so the file is consulted next. If both are
			// blank or absent, encJWK stays null.
			if (encJWKString != null && ! encJWKString.isBlank()) {

				// property value takes priority over file
				encJWK = parseEncJWK(PREFIX + "encJWK", encJWKString);

			} else if (encJWKFileString != null && ! encJWKFileString.isBlank()) {

				encJWK = parseEncJWK("file:" + ENC_JWK_FILENAME, encJWKFileString);

			} else {
				// no key provided in properties or file
				encJWK = null;
			}

			// Detect use of demo enc JWK for non-test purposes

			if (encJWK != null) {
				try {
					// The demo key is rejected only when the system property "env" is "prod". An
					// unset env defaults to "dev", where the demo key is accepted and log() only
					// warns.
					if ("prod".equals(System.getProperty("env", "dev")) &&
						DEMO_ENC_JWK_THUMBPRINT.equals(encJWK.computeThumbprint())) {
						throw new PropertyParseException("The key store is configured with the " +
							"demo AES encryption JWK, generate a new JWK for production use", "keyStore.encJWK");
					}
				} catch (JOSEException e) {
					// A thumbprint failure escapes unchecked and is not wrapped in a
					// ConfigurationException below.
					throw new RuntimeException(e);
				}
			}

		} catch (PropertyParseException e) {
			// Every parse error is reported with the offending property key appended.
			throw new ConfigurationException(e.getMessage() + ": Property: " + e.getPropertyKey(), e);
		}
	}


	@Override
	public void log() {

		if (encJWK != null) {

			Base64URL thumbprint = computeThumbprint(encJWK);

			Loggers.MAIN.info("[KS0100] Key store AES encryption JWK: size={} kid={} thumbprint={}", encJWK.size(), encJWK.getKeyID(), thumbprint);

			// This warning is logged in every environment, unlike the "prod"-only rejection in the
			// constructor.
			if (DEMO_ENC_JWK_THUMBPRINT.equals(thumbprint)) {
				Loggers.MAIN.warn("[KS0101] The key store is configured with the demo AES encryption JWK, generate a new JWK for production use: https://docs.example/server/config/jwk-set");
			}

		} else {
			Loggers.MAIN.info("[KS0100] Key store AES encryption JWK: none");
		}
	}


	/**
	 * Wraps the checked thumbprint exception in an unchecked StoreException, so log() needs no
	 * throws clause.
	 */
	private static Base64URL computeThumbprint(final JWK jwk) {

		try {
			return jwk.computeThumbprint();
		} catch (JOSEException e) {
			throw new StoreException(e.getMessage());
		}
	}
}
