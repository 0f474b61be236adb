package com.nimbusds.keystore.impl.proto;

import com.nimbusds.jose.util.JSONArrayUtils;
import com.nimbusds.keystore.impl.EncryptedJWKSet;
import com.nimbusds.keystore.impl.TimeStampedEncryptedJWKSet;

import java.text.ParseException;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;

/**
 * Protostream adapter for {@link TimeStampedEncryptedJWKSet}, as the JSON
 * array {@code [epoch seconds, {encrypted JWK set}]}.
 */
public class TimeStampedEncryptedJWKSetProtoAdapter {


	/**
	 * Creates a time-stamped encrypted JWK set from its JSON array string.
	 *
	 * @param value The JSON array string.
	 *
	 * @return The time-stamped encrypted JWK set.
	 */
	@SuppressWarnings("unchecked")
	public TimeStampedEncryptedJWKSet create(final String value) {

		try {
			List<Object> jsonArray = JSONArrayUtils.parse(value);
			return new TimeStampedEncryptedJWKSet(
				Instant.ofEpochSecond((Long) jsonArray.get(0)),
				new EncryptedJWKSet((Map<String,Object>) jsonArray.get(1)));
		} catch (ParseException e) {
			throw new IllegalArgumentException("Invalid time-stamped encrypted JWK set: " + e.getMessage(), e);
		}
	}


	/**
	 * Returns the JSON array string of a time-stamped encrypted JWK set.
	 *
	 * @param value The time-stamped encrypted JWK set.
	 *
	 * @return The JSON array string.
	 */
	public String getValue(final TimeStampedEncryptedJWKSet value) {

		JSONArray jsonArray = new JSONArray();
		jsonArray.add(value.ts().getEpochSecond());
		jsonArray.add(value.encryptedJWKSet().jsonObject());
		return jsonArray.toJSONString();
	}
}
