// Stand-in for the common library's store exception (unchecked).
package com.nimbusds.common.store;

public class StoreException extends IllegalStateException {

	public StoreException(final String message) {
		super(message);
	}

	public StoreException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
