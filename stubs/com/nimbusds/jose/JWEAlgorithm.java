// Stand-in for the JOSE library's JWE key management algorithm: only the members this project calls.
package com.nimbusds.jose;

import org.checkerframework.checker.nullness.qual.Nullable;

public enum JWEAlgorithm {


	// Direct use of a shared symmetric key as the content encryption key.
	DIR("dir");


	private final String name;


	JWEAlgorithm(final String name) {

		this.name = name;
	}


	// The "alg" value, null if not supported here.
	static @Nullable JWEAlgorithm parse(final String name) {

		for (JWEAlgorithm alg: values()) {
			if (alg.name.equals(name)) {
				return alg;
			}
		}
		return null;
	}


	@Override
	public String toString() {

		return name;
	}
}
