package com.nimbusds.keystore.impl.proto;

import com.nimbusds.jose.util.JSONArrayUtils;
import com.nimbusds.keystore.Context;
import com.nimbusds.keystore.impl.ContextKey;
import com.nimbusds.keystore.impl.TimeStampedContextKey;
import com.nimbusds.tenants.manager.TID;

import java.text.ParseException;
import java.time.Instant;
import java.util.List;

/**
 * Protostream adapter for {@link TimeStampedContextKey}, as its JSON array
 * string {@code [epoch seconds, "ctx"]}, with the tenant ID appended when
 * set.
 */
public class TimeStampedContextKeyProtoAdapter {


	/**
	 * Creates a time-stamped context key from its JSON array string.
	 *
	 * @param value The JSON array string.
	 *
	 * @return The time-stamped context key.
	 */
	public TimeStampedContextKey create(final String value) {

		try {
			List<Object> jsonArray = JSONArrayUtils.parse(value);
			return new TimeStampedContextKey(
				Instant.ofEpochSecond((Long) jsonArray.get(0)),
				new ContextKey(
					Context.parse((String) jsonArray.get(1)),
					jsonArray.size() > 2 ? new TID((String) jsonArray.get(2)) : null));
		} catch (ParseException e) {
			throw new IllegalArgumentException("Invalid time-stamped context key: " + e.getMessage(), e);
		}
	}


	/**
	 * Returns the JSON array string of a time-stamped context key.
	 *
	 * @param key The time-stamped context key.
	 *
	 * @return The JSON array string.
	 */
	public String getValue(final TimeStampedContextKey key) {

		return key.toString();
	}
}
