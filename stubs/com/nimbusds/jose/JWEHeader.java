// Stand-in for the JOSE library's JWE header: only the members this project calls.
package com.nimbusds.jose;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Only alg dir and enc A128GCM parse here, and any header member other than alg, enc and kid is
 * dropped. The JOSE library supports many algorithms and keeps the other parameters, custom ones
 * included.
 */
@Immutable
public final class JWEHeader {


	private final JWEAlgorithm alg;


	private final EncryptionMethod enc;


	private final @Nullable String kid;


	// The protected header encoding: as built, or as received when parsed (it is the AAD).
	private final Base64URL encoded;


	private JWEHeader(final JWEAlgorithm alg, final EncryptionMethod enc, final @Nullable String kid, final @Nullable Base64URL encoded) {

		this.alg = alg;
		this.enc = enc;
		this.kid = kid;
		if (encoded != null) {
			this.encoded = encoded;
			return;
		}
		Map<String,Object> o = new LinkedHashMap<>();
		o.put("alg", alg.toString());
		o.put("enc", enc.toString());
		if (kid != null) {
			o.put("kid", kid);
		}
		this.encoded = Base64URL.encode(JSONObjectUtils.toJSONString(o));
	}


	public JWEAlgorithm getAlgorithm() {

		return alg;
	}


	public EncryptionMethod getEncryptionMethod() {

		return enc;
	}


	Base64URL toBase64URL() {

		return encoded;
	}


	// Parses a Base64URL-encoded protected header, keeping the encoding.
	static JWEHeader parse(final Base64URL encoded)
		throws ParseException {

		Map<String,Object> o = JSONObjectUtils.parse(encoded.decodeToString());
		JWEAlgorithm alg = o.get("alg") instanceof String s ? JWEAlgorithm.parse(s) : null;
		if (alg == null) {
			throw new ParseException("Missing or unsupported JWE alg: " + o.get("alg"), 0);
		}
		EncryptionMethod enc = o.get("enc") instanceof String s ? EncryptionMethod.parse(s) : null;
		if (enc == null) {
			throw new ParseException("Missing or unsupported JWE enc: " + o.get("enc"), 0);
		}
		if (o.get("kid") != null && ! (o.get("kid") instanceof String)) {
			throw new ParseException("The JWE kid must be a string", 0);
		}
		return new JWEHeader(alg, enc, (String) o.get("kid"), encoded);
	}


	public static class Builder {


		private final JWEAlgorithm alg;


		private final EncryptionMethod enc;


		private @Nullable String kid;


		public Builder(final JWEAlgorithm alg, final EncryptionMethod enc) {

			this.alg = alg;
			this.enc = enc;
		}


		public Builder keyID(final @Nullable String kid) {

			this.kid = kid;
			return this;
		}


		public JWEHeader build() {

			return new JWEHeader(alg, enc, kid, null);
		}
	}
}
