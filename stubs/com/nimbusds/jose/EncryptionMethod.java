// Stand-in for the JOSE library's JWE content encryption method: only the members this project calls.
package com.nimbusds.jose;

import org.checkerframework.checker.nullness.qual.Nullable;

public enum EncryptionMethod {


	// AES-GCM with a 128-bit key.
	A128GCM("A128GCM", 128);


	private final String name;


	private final int cekBitLength;


	EncryptionMethod(final String name, final int cekBitLength) {

		this.name = name;
		this.cekBitLength = cekBitLength;
	}


	// The required content encryption key length in bits.
	public int cekBitLength() {

		return cekBitLength;
	}


	// The "enc" value, null if not supported here.
	static @Nullable EncryptionMethod parse(final String name) {

		for (EncryptionMethod enc: values()) {
			if (enc.name.equals(name)) {
				return enc;
			}
		}
		return null;
	}


	@Override
	public String toString() {

		return name;
	}
}
