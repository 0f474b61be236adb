package com.nimbusds.keystore;

import java.text.ParseException;

/**
 * Context (OpenID Connect OP or OpenID Connect Federation).
 */
public enum Context {


	/**
	 * OpenID Connect OP.
	 */
	OP,


	/**
	 * OpenID Connect Federation.
	 */
	FEDERATION;


	/**
	 * Lower-case names form the per-context property keys, e.g. "op" in
	 * keyStore.generateIfEmpty.op.
	 */
	@Override
	public String toString() {

		return super.toString().toLowerCase();
	}


	/**
	 * Parses the specified string for a context.
	 *
	 * @param s The string (case-insensitive). May not be {@code null}.
	 *
	 * @return The parsed context.
	 *
	 * @throws ParseException If the string does not specify a supported
	 *                        context.
	 */
	public static Context parse(final String s)
		throws ParseException {

		// Matching ignores case, so "OP", "op" and "Op" all parse; a null string matches neither
		// and ends in the exception.
		if (OP.toString().equalsIgnoreCase(s)) {
			return OP;
		}

		if (FEDERATION.toString().equalsIgnoreCase(s)) {
			return FEDERATION;
		}

		throw new ParseException("Unknown context", 0);
	}
}
