package com.nimbusds.keystore;

import java.text.ParseException;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Option for key store operations.
 */
public interface Option {


	/**
	 * Parses an optional key store operation option.
	 *
	 * @param name  The option name. Must not be {@code null}.
	 * @param value The option value. Must not be {@code null}.
	 *
	 * @return The option, {@code null} if none.
	 *
	 * @throws ParseException If the RSA key bit size value is invalid or
	 *                        not supported.
	 */
	static @Nullable Option parse(final String name, final String value)
		throws ParseException {

		// The "rsa" option throws on a non-numeric or unsupported size. The other options take
		// effect only for the exact value "true".
		if ("rsa".equals(name)) {

			return RSAKeyBitSize.parse(value);

		} else if ("no_eddsa".equals(name) && "true".equals(value)) {

			return NoEdDSAKey.INSTANCE;

		} else if ("revoke_all_as_compromised".equals(name) && "true".equals(value)) {

			return RevokeAllActiveKeysAsCompromised.INSTANCE;

		} else {

			// An unknown name, or a flag option with any value other than "true" (including
			// "false" and "TRUE"), yields null rather than an error.
			return null;
		}
	}
}
