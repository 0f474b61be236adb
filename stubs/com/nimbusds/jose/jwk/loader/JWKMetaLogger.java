// Stand-in for the JOSE library's JWK metadata logger: only the members this project calls.
package com.nimbusds.jose.jwk.loader;

import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyRevocation;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class JWKMetaLogger {


	private static final Logger LOG = LogManager.getLogger(JWKMetaLogger.class);


	// One INFO line per key with its public metadata, never its key material.
	public static void log(final JWKSet jwkSet) {

		for (JWK jwk: jwkSet.getKeys()) {
			KeyRevocation revocation = jwk.getKeyRevocation();
			LOG.info("JWK: kty={} kid={} use={} alg={} size={} revoked={}",
				jwk.getKeyType(), jwk.getKeyID(), jwk.getKeyUse(), jwk.getAlgorithm(), jwk.size(),
				revocation == null ? "no" : revocation.getReason() + " " + revocation.getRevocationTime().toInstant());
		}
	}


	private JWKMetaLogger() {}
}
