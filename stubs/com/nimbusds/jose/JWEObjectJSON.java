// Stand-in for the JOSE library's JWE object in JSON serialisation: only the members this project calls.
package com.nimbusds.jose;

import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

import org.checkerframework.checker.nullness.qual.Nullable;

@NotThreadSafe
public class JWEObjectJSON {


	private final JWEHeader header;


	// Null for a parsed object until it is decrypted.
	private @Nullable Payload payload;


	// Null until encrypted, set for a parsed object.
	private @Nullable JWECryptoParts parts;


	public JWEObjectJSON(final JWEHeader header, final Payload payload) {

		this.header = header;
		this.payload = payload;
	}


	private JWEObjectJSON(final JWEHeader header, final JWECryptoParts parts) {

		this.header = header;
		this.parts = parts;
	}


	public @Nullable Payload getPayload() {

		return payload;
	}


	// Encrypts the payload, with the ASCII of the encoded protected header as AAD (RFC 7516).
	public void encrypt(final DirectEncrypter encrypter)
		throws JOSEException {

		if (payload == null) {
			throw new IllegalStateException("No payload to encrypt");
		}
		parts = encrypter.encrypt(header, payload.toBytes(), aad());
	}


	public void decrypt(final DirectDecrypter decrypter)
		throws JOSEException {

		if (parts == null) {
			throw new IllegalStateException("The JWE object is not encrypted");
		}
		byte[] clearText = decrypter.decrypt(header, parts, aad());
		try {
			payload = new Payload(JSONObjectUtils.parse(new String(clearText, StandardCharsets.UTF_8)));
		} catch (ParseException e) {
			throw new JOSEException("The decrypted payload is not a JSON object: " + e.getMessage(), e);
		}
	}


	private byte[] aad() {

		return header.toBase64URL().toString().getBytes(StandardCharsets.US_ASCII);
	}


	// The flattened JSON serialisation: "protected", "iv", "ciphertext" and "tag".
	public Map<String,Object> toFlattenedJSONObject() {

		if (parts == null) {
			throw new IllegalStateException("The JWE object is not encrypted");
		}
		Map<String,Object> o = JSONObjectUtils.newJSONObject();
		o.put("protected", header.toBase64URL().toString());
		o.put("iv", parts.initializationVector().toString());
		o.put("ciphertext", parts.cipherText().toString());
		o.put("tag", parts.authenticationTag().toString());
		return o;
	}


	// Parses a flattened JSON serialisation.
	public static JWEObjectJSON parse(final Map<String,Object> jsonObject)
		throws ParseException {

		JWEHeader header = JWEHeader.parse(new Base64URL(getString(jsonObject, "protected")));
		return new JWEObjectJSON(header, new JWECryptoParts(
			new Base64URL(getString(jsonObject, "iv")),
			new Base64URL(getString(jsonObject, "ciphertext")),
			new Base64URL(getString(jsonObject, "tag"))));
	}


	private static String getString(final Map<String,Object> jsonObject, final String name)
		throws ParseException {

		if (jsonObject.get(name) instanceof String s) {
			return s;
		}
		throw new ParseException("Missing or invalid JWE member " + name, 0);
	}
}
