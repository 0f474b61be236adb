// Stand-in for the JOSE library's JWK parameter names: only the members this project calls.
package com.nimbusds.jose.jwk;

import java.util.Set;

public final class JWKParameterNames {


	// The public, non-secret JWK members; all other members are treated as secret.
	public static final Set<String> PUBLIC = Set.of(
		"kty", "use", "key_ops", "alg", "kid",
		"x5u", "x5c", "x5t", "x5t#S256",
		"n", "e", "crv", "x", "y",
		"exp", "nbf", "iat", "revoked");


	private JWKParameterNames() {}
}
