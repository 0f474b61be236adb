// Stand-in for the JOSE library's checked exception: only the members this project calls.
package com.nimbusds.jose;

public class JOSEException extends Exception {


	private static final long serialVersionUID = 1L;


	public JOSEException(final String message) {

		super(message);
	}


	public JOSEException(final String message, final Throwable cause) {

		super(message, cause);
	}
}
