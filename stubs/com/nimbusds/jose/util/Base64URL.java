// Stand-in for the JOSE library's Base64URL string: only the members this project calls.
package com.nimbusds.jose.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import net.jcip.annotations.Immutable;

@Immutable
public final class Base64URL {


	// The encoded value (RFC 4648 section 5, no padding when produced here).
	private final String value;


	public Base64URL(final String base64URL) {

		if (base64URL == null) {
			throw new IllegalArgumentException("The Base64URL value must not be null");
		}
		value = base64URL;
	}


	// Characters outside the Base64URL alphabet, such as padding and whitespace, are skipped.
	public byte[] decode() {

		String s = value.replaceAll("[^A-Za-z0-9_-]", "");
		if (s.length() % 4 == 1) {
			s = s.substring(0, s.length() - 1);
		}
		return Base64.getUrlDecoder().decode(s);
	}


	public String decodeToString() {

		return new String(decode(), StandardCharsets.UTF_8);
	}


	public static Base64URL encode(final byte[] bytes) {

		return new Base64URL(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
	}


	// Encodes the UTF-8 bytes of the string.
	public static Base64URL encode(final String text) {

		return encode(text.getBytes(StandardCharsets.UTF_8));
	}


	@Override
	public String toString() {

		return value;
	}


	@Override
	public boolean equals(final Object o) {

		return o instanceof Base64URL other && value.equals(other.value);
	}


	@Override
	public int hashCode() {

		return value.hashCode();
	}
}
