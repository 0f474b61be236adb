package com.nimbusds.keystore.impl.proto;

import com.nimbusds.tenants.manager.TID;

/**
 * Protostream adapter for {@link TID}, as its string value.
 */
public class TIDProtoAdapter {


	/**
	 * Creates a tenant ID from its string value.
	 *
	 * @param value The string value.
	 *
	 * @return The tenant ID.
	 */
	public TID create(final String value) {
		return new TID(value);
	}


	/**
	 * Returns the string value of a tenant ID.
	 *
	 * @param tid The tenant ID.
	 *
	 * @return The string value.
	 */
	public String getValue(final TID tid) {
		return tid.getValue();
	}
}
