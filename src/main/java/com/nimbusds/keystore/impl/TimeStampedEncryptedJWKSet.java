package com.nimbusds.keystore.impl;

import java.time.Instant;

/**
 * Encrypted JWK set with a time stamp.
 *
 * @param ts              The time stamp. Must not be {@code null}.
 * @param encryptedJWKSet The encrypted JWK set. Must not be {@code null}.
 */
public record TimeStampedEncryptedJWKSet(Instant ts, EncryptedJWKSet encryptedJWKSet) {
}
