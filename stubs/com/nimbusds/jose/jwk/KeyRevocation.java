// Stand-in for the JOSE library's JWK revocation: only the members this project calls.
package com.nimbusds.jose.jwk;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

@Immutable
public final class KeyRevocation {


	private final Date revocationTime;


	private final @Nullable Reason reason;


	public KeyRevocation(final Date revocationTime, final @Nullable Reason reason) {

		this.revocationTime = new Date(revocationTime.getTime());
		this.reason = reason;
	}


	public Date getRevocationTime() {

		return new Date(revocationTime.getTime());
	}


	public @Nullable Reason getReason() {

		return reason;
	}


	// The "revoked" JWK member: "revoked_at" in epoch seconds and the optional "reason".
	Map<String,Object> toJSONObject() {

		JSONObject o = new JSONObject();
		o.put("revoked_at", revocationTime.getTime() / 1000L);
		if (reason != null) {
			o.put("reason", reason.toString());
		}
		return o;
	}


	static KeyRevocation parse(final Map<String,Object> jsonObject)
		throws ParseException {

		if (! (jsonObject.get("revoked_at") instanceof Number revokedAt)) {
			throw new ParseException("Missing or invalid revoked_at in JWK revocation", 0);
		}
		Object reason = jsonObject.get("reason");
		if (reason != null && ! (reason instanceof String)) {
			throw new ParseException("The JWK revocation reason must be a string", 0);
		}
		return new KeyRevocation(new Date(revokedAt.longValue() * 1000L), reason != null ? Reason.parse((String) reason) : null);
	}


	@Immutable
	public static final class Reason {


		public static final Reason SUPERSEDED = new Reason("superseded");


		public static final Reason COMPROMISED = new Reason("compromised");


		private final String value;


		private Reason(final String value) {

			this.value = value;
		}


		// The standard constants for their values, a new reason for any other value.
		public static Reason parse(final String value) {

			if (SUPERSEDED.value.equals(value)) {
				return SUPERSEDED;
			}
			if (COMPROMISED.value.equals(value)) {
				return COMPROMISED;
			}
			return new Reason(value);
		}


		@Override
		public String toString() {

			return value;
		}


		@Override
		public boolean equals(final Object o) {

			return o instanceof Reason other && value.equals(other.value);
		}


		@Override
		public int hashCode() {

			return value.hashCode();
		}
	}
}
