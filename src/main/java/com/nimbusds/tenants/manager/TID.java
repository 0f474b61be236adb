package com.nimbusds.tenants.manager;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Tenant identifier.
 */
@Immutable
public final class TID {


	/**
	 * The identifier value.
	 */
	private final String value;


	/**
	 * Creates a new tenant identifier.
	 *
	 * @param value The identifier value. Must not be {@code null} or
	 *              blank.
	 */
	public TID(final String value) {

		if (value == null || value.isBlank()) {
			throw new IllegalArgumentException("The tenant ID must not be null or blank");
		}
		this.value = value;
	}


	/**
	 * Returns the identifier value.
	 *
	 * @return The identifier value.
	 */
	public String getValue() {

		return value;
	}


	@Override
	public String toString() {

		return value;
	}


	@Override
	public boolean equals(final Object o) {

		return o instanceof TID tid && value.equals(tid.value);
	}


	@Override
	public int hashCode() {

		return Objects.hash(value);
	}
}
