package com.nimbusds.keystore.impl;

import com.nimbusds.jose.util.JSONObjectUtils;

import java.text.ParseException;
import java.util.Map;

/**
 * JWK set with encrypted private key parameters.
 *
 * @param jsonObject The JSON object of the set. Must not be {@code null}.
 */
public record EncryptedJWKSet(Map<String,Object> jsonObject) {


	/**
	 * Parses an encrypted JWK set from the specified JSON object string.
	 *
	 * @param s The JSON object string. Must not be {@code null}.
	 *
	 * @return The encrypted JWK set.
	 *
	 * @throws ParseException If parsing failed.
	 */
	public static EncryptedJWKSet parse(final String s)
		throws ParseException {

		return new EncryptedJWKSet(JSONObjectUtils.parse(s));
	}


	/**
	 * Returns the JSON object string.
	 */
	@Override
	public String toString() {

		return JSONObjectUtils.toJSONString(jsonObject);
	}
}
