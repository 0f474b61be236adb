// Stand-in for the JOSE library's JSON Web Key: only the members this project calls.
package com.nimbusds.jose.jwk;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.text.ParseException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.jcip.annotations.Immutable;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

@Immutable
public class JWK {


	// The members that hold private or secret key material.
	static final Set<String> PRIVATE_MEMBERS = Set.of("d", "p", "q", "dp", "dq", "qi", "oth", "k");


	// The members that RFC 7638 hashes for each key type, in lexicographic order.
	private static final Map<String,List<String>> REQUIRED_MEMBERS = Map.of(
		"RSA", List.of("e", "kty", "n"),
		"EC", List.of("crv", "kty", "x", "y"),
		"OKP", List.of("crv", "kty", "x"),
		"oct", List.of("k", "kty"));


	// The JSON members, without "revoked".
	private final Map<String,Object> members;


	private final @Nullable KeyRevocation revocation;


	// A private key handle held outside the JSON, e.g. in a PKCS#11 token.
	private final @Nullable PrivateKey privateKey;


	private final @Nullable KeyStore keyStore;


	// The private key and key store, if set, are attached as they are and are never serialised.
	public JWK(final Map<String,Object> jsonObject, final @Nullable PrivateKey privateKey, final @Nullable KeyStore keyStore)
		throws ParseException {

		if (! (jsonObject.get("kty") instanceof String kty) || ! REQUIRED_MEMBERS.containsKey(kty)) {
			throw new ParseException("Missing or unsupported JWK kty: " + jsonObject.get("kty"), 0);
		}
		for (String name: REQUIRED_MEMBERS.get(kty)) {
			if (! (jsonObject.get(name) instanceof String)) {
				throw new ParseException("Missing or invalid JWK member " + name + " for kty " + kty, 0);
			}
		}
		for (String name: List.of("kid", "use", "alg")) {
			if (jsonObject.get(name) != null && ! (jsonObject.get(name) instanceof String)) {
				throw new ParseException("The JWK member " + name + " must be a string", 0);
			}
		}
		Map<String,Object> revoked = JSONObjectUtils.getJSONObject(jsonObject, "revoked");
		revocation = revoked != null ? KeyRevocation.parse(revoked) : null;
		Map<String,Object> copy = new LinkedHashMap<>(jsonObject);
		copy.remove("revoked");
		members = Collections.unmodifiableMap(copy);
		this.privateKey = privateKey;
		this.keyStore = keyStore;
	}


	public static JWK parse(final String s)
		throws ParseException {

		return parse(JSONObjectUtils.parse(s));
	}


	// An oct key parses to an OctetSequenceKey.
	public static JWK parse(final Map<String,Object> jsonObject)
		throws ParseException {

		return create(jsonObject, null, null);
	}


	private static JWK create(final Map<String,Object> jsonObject, final @Nullable PrivateKey privateKey, final @Nullable KeyStore keyStore)
		throws ParseException {

		if ("oct".equals(jsonObject.get("kty"))) {
			return new OctetSequenceKey(jsonObject);
		}
		return new JWK(jsonObject, privateKey, keyStore);
	}


	public String getKeyType() {

		return (String) members.get("kty");
	}


	public @Nullable String getKeyUse() {

		return (String) members.get("use");
	}


	public @Nullable String getAlgorithm() {

		return (String) members.get("alg");
	}


	public @Nullable String getKeyID() {

		return (String) members.get("kid");
	}


	// The decoded bytes of a Base64URL member that the constructor checked to be present.
	byte[] decodeMember(final String name) {

		return new Base64URL((String) members.get(name)).decode();
	}


	// True if private members are present or a private key handle is attached.
	public boolean isPrivate() {

		return privateKey != null || members.keySet().stream().anyMatch(PRIVATE_MEMBERS::contains);
	}


	public @Nullable KeyRevocation getKeyRevocation() {

		return revocation;
	}


	// A copy of this key with the revocation set.
	public JWK toRevokedJWK(final KeyRevocation keyRevocation) {

		Map<String,Object> o = toJSONObject();
		o.put("revoked", keyRevocation.toJSONObject());
		try {
			return create(o, privateKey, keyStore);
		} catch (ParseException e) {
			throw new IllegalStateException(e);
		}
	}


	// The key store of a key loaded from a PKCS#11 token.
	public @Nullable KeyStore getKeyStore() {

		return keyStore;
	}


	// The key size in bits: RSA modulus, EC curve, OKP public key or oct key length.
	public int size() {

		return switch (getKeyType()) {
			case "RSA" -> new BigInteger(1, decodeMember("n")).bitLength();
			case "oct" -> decodeMember("k").length * 8;
			default -> "P-521".equals(members.get("crv")) ? 521 : decodeMember("x").length * 8;
		};
	}


	// The RFC 7638 SHA-256 thumbprint.
	public Base64URL computeThumbprint()
		throws JOSEException {

		Map<String,Object> required = new TreeMap<>();
		for (String name: REQUIRED_MEMBERS.get(getKeyType())) {
			required.put(name, members.get(name));
		}
		try {
			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			return Base64URL.encode(sha256.digest(JSONObject.toJSONString(required).getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new JOSEException("Couldn't compute JWK thumbprint: " + e.getMessage(), e);
		}
	}


	// A fresh mutable copy of the JSON members, "revoked" included.
	public Map<String,Object> toJSONObject() {

		JSONObject o = new JSONObject(members);
		if (revocation != null) {
			o.put("revoked", revocation.toJSONObject());
		}
		return o;
	}


	// The JSON members without private ones, null for a symmetric key.
	@Nullable Map<String,Object> toPublicJSONObject() {

		if ("oct".equals(getKeyType())) {
			return null;
		}
		Map<String,Object> o = toJSONObject();
		o.keySet().removeAll(PRIVATE_MEMBERS);
		return o;
	}


	@Override
	public boolean equals(final Object o) {

		return o instanceof JWK other && toJSONObject().equals(other.toJSONObject());
	}


	@Override
	public int hashCode() {

		return toJSONObject().hashCode();
	}
}
