// Stand-in for the JOSE library's symmetric (oct) JWK: only the members this project calls.
package com.nimbusds.jose.jwk;

import java.text.ParseException;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import net.jcip.annotations.Immutable;

@Immutable
public final class OctetSequenceKey extends JWK {


	OctetSequenceKey(final Map<String,Object> jsonObject)
		throws ParseException {

		super(jsonObject, null, null);
	}


	// ParseException also when the JWK is not of kty oct.
	public static OctetSequenceKey parse(final String s)
		throws ParseException {

		if (JWK.parse(s) instanceof OctetSequenceKey octKey) {
			return octKey;
		}
		throw new ParseException("The JWK kty must be oct", 0);
	}


	// The "k" bytes as a secret key for the given JCA algorithm.
	public SecretKeySpec toSecretKey(final String jcaAlg) {

		return new SecretKeySpec(decodeMember("k"), jcaAlg);
	}
}
