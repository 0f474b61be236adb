package com.nimbusds.keystore;

import java.time.Instant;

/**
 * Time-stamped context of a JWK set in the key store history.
 *
 * @param ts  The time stamp. Must not be {@code null}.
 * @param ctx The context. Must not be {@code null}.
 */
public record TimeStampedContext(Instant ts, Context ctx) {
}
