package com.nimbusds.keystore;

import com.nimbusds.openid.connect.provider.jwkset.JWKsSpec;

import java.text.ParseException;
import java.util.Set;

/**
 * RSA key bit size option for new generated (rotated) JWK set.
 */
public record RSAKeyBitSize(int bitSize) implements Option {


	/**
	 * Creates a new RSA key bit size option.
	 *
	 * @param bitSize The key bit size, must be one of the supported ones.
	 */
	public RSAKeyBitSize {

		// Checked in the compact constructor, so no instance can hold an unsupported size,
		// including one created through parse.
		if (! JWKsSpec.SUPPORTED_RSA_KEY_BIT_SIZES.contains(bitSize)) {
			throw new IllegalArgumentException("Unsupported key bit size, must be one of " + JWKsSpec.SUPPORTED_RSA_KEY_BIT_SIZES);
		}
	}


	/**
	 * Parses an RSA key bit size option for a new JWK set.
	 *
	 * @param value The value to parse. Value must not be {@code null}.
	 *
	 * @return The RSA key bit size option.
	 *
	 * @throws ParseException If the value is not a supported RSA key size.
	 */
	public static RSAKeyBitSize parse(final String value)
		throws ParseException {

		try {
			// Any exception is caught, so both a non-numeric value and an unsupported size become
			// a ParseException. The original cause is not attached.
			return new RSAKeyBitSize(Integer.parseInt(value));
		} catch (Exception e) {
			throw new ParseException("Invalid or unsupported key bit size, must be one of " + JWKsSpec.SUPPORTED_RSA_KEY_BIT_SIZES, 0);
		}
	}


	/**
	 * Resolves the preferred RSA key bit size for new JWK generation from
	 * the specified set of options or the specified default RSA key size.
	 *
	 * @param options     The options for JWK set generation or rotation.
	 *                    May be empty.
	 * @param defaultSize Default RSA key bit size, must be in
	 *                    {@link JWKsSpec#SUPPORTED_RSA_KEY_BIT_SIZES}.
	 *
	 * @return The preferred RSA key bit size.
	 */
	public static int resolveBitSize(final Set<Option> options, final int defaultSize) {

		// The assertion runs only with assertions enabled; otherwise an unsupported default is
		// returned unchanged.
		assert JWKsSpec.SUPPORTED_RSA_KEY_BIT_SIZES.contains(defaultSize);

		// The first RSAKeyBitSize met in the set's iteration order wins. If a set holds several,
		// which one applies depends on that order.
		for (Option option : options) {
			if (option instanceof RSAKeyBitSize rsaKeyBitSizeOption) {
				return rsaKeyBitSizeOption.bitSize();
			}
		}

		// no valid override options found
		return defaultSize;
	}
}
