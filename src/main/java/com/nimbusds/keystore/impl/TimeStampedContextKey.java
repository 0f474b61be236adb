package com.nimbusds.keystore.impl;

import java.time.Instant;

import net.minidev.json.JSONArray;

/**
 * Key of a JWK set in the key store history: its time stamp, context and
 * tenant.
 *
 * @param ts  The time stamp, with second precision. Must not be
 *            {@code null}.
 * @param key The context key. Must not be {@code null}.
 */
public record TimeStampedContextKey(Instant ts, ContextKey key) {


	/**
	 * Returns a copy of this key without the tenant ID.
	 *
	 * @return The key without the tenant ID.
	 */
	public TimeStampedContextKey withRemovedTenantID() {

		return new TimeStampedContextKey(ts, new ContextKey(key.ctx(), null));
	}


	/**
	 * Returns the JSON array {@code [epoch seconds, "ctx"]}, with the
	 * tenant ID appended when set.
	 */
	@Override
	public String toString() {

		JSONArray jsonArray = new JSONArray();
		jsonArray.add(ts.getEpochSecond());
		jsonArray.add(key.ctx().toString());
		if (key.tenantID() != null) {
			jsonArray.add(key.tenantID().getValue());
		}
		return jsonArray.toJSONString();
	}
}
