/*
 * Checks how option and context names parse and how the RSA key size is picked from a set of
 * options.
 */
package com.nimbusds.keystore;

import static org.junit.jupiter.api.Assertions.*;

import java.text.ParseException;
import java.util.Set;

import org.junit.jupiter.api.Test;

class OptionTest {

	@Test
	void parse() throws Exception {
		assertEquals(new RSAKeyBitSize(3072), Option.parse("rsa", "3072"));
		// Only some bit sizes are accepted: 3072 parses, while 1024 and a non-number both throw
		// ParseException.
		assertThrows(ParseException.class, () -> Option.parse("rsa", "1024"));
		assertThrows(ParseException.class, () -> Option.parse("rsa", "x"));
		assertSame(NoEdDSAKey.INSTANCE, Option.parse("no_eddsa", "true"));
		// A flag option set to false, or an unknown name, yields null rather than an error.
		assertNull(Option.parse("no_eddsa", "false"));
		assertSame(RevokeAllActiveKeysAsCompromised.INSTANCE, Option.parse("revoke_all_as_compromised", "true"));
		assertNull(Option.parse("other", "true"));
		assertSame(Context.FEDERATION, Context.parse("Federation"));
		assertThrows(ParseException.class, () -> Context.parse(null));
	}

	@Test
	void resolveBitSize() {
		// An RSAKeyBitSize in the set wins over the default; without one, the default 2048 comes
		// back.
		assertEquals(4096, RSAKeyBitSize.resolveBitSize(Set.of(NoEdDSAKey.INSTANCE, new RSAKeyBitSize(4096)), 2048));
		assertEquals(2048, RSAKeyBitSize.resolveBitSize(Set.of(NoEdDSAKey.INSTANCE), 2048));
	}
}
