package com.nimbusds.keystore.impl;

import com.nimbusds.jose.jwk.JWKSet;

import java.time.Instant;

/**
 * JWK set with a time stamp.
 *
 * @param ts     The time stamp. Must not be {@code null}.
 * @param jwkSet The JWK set. Must not be {@code null}.
 */
public record TimeStampedJWKSet(Instant ts, JWKSet jwkSet) {
}
