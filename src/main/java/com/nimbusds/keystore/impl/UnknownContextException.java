package com.nimbusds.keystore.impl;

import com.nimbusds.keystore.Context;

/**
 * Illegal argument exception indicating an unknown JWK set context.
 */
@SuppressWarnings("serial")
public class UnknownContextException extends IllegalArgumentException {
	
	
	/**
	 * Creates a new unknown context exception.
	 *
	 * @param ctx The unknown context.
	 */
	public UnknownContextException(final Context ctx) {
		// The message carries the context's string form to identify the rejected context.
		super("Unknown JWK set context: " + ctx);
	}
}
