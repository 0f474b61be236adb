package com.nimbusds.openid.connect.provider.jwkset.gen;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyRevocation;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jwt.util.DateUtils;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.EdECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Generator of the signing JWK sets of the OpenID Connect OP and the OpenID
 * Connect Federation contexts.
 */
public final class JWKsGenerator {


	/**
	 * The byte length of the generated key IDs, before Base64URL encoding.
	 */
	private static final int KEY_ID_BYTE_LENGTH = 8;


	/**
	 * The random generator for the key IDs.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();


	/**
	 * OpenID Connect OP JWK set generator.
	 */
	public static final class OP {


		/**
		 * Generates a new OpenID Connect OP JWK set: an RSA (RS256),
		 * an EC P-256 (ES256) and, unless excluded, an Ed25519 (EdDSA)
		 * signing key.
		 *
		 * @param rsaKeyBitSize   The RSA key bit size.
		 * @param noEdDSA         If {@code true} no Ed25519 key is
		 *                        generated.
		 * @param messageConsumer Receives a message for each generated
		 *                        key. Must not be {@code null}.
		 *
		 * @return The generated JWK set.
		 *
		 * @throws JOSEException If key generation failed.
		 */
		public static JWKSet generate(final int rsaKeyBitSize, final boolean noEdDSA, final Consumer<String> messageConsumer)
			throws JOSEException {

			List<JWK> keys = new ArrayList<>();
			keys.add(generateRSA(rsaKeyBitSize, messageConsumer));
			keys.add(generateECP256(messageConsumer));
			if (! noEdDSA) {
				keys.add(generateEd25519(messageConsumer));
			}
			return new JWKSet(keys);
		}


		/**
		 * Generates a new OpenID Connect OP JWK set and appends the
		 * keys of the current set to it, each active key revoked as
		 * superseded.
		 *
		 * @param currentJWKSet   The current JWK set. Must not be
		 *                        {@code null}.
		 * @param rsaKeyBitSize   The RSA key bit size.
		 * @param noEdDSA         If {@code true} no Ed25519 key is
		 *                        generated.
		 * @param messageConsumer Receives a message for each generated
		 *                        key. Must not be {@code null}.
		 *
		 * @return The new keys followed by the current ones.
		 *
		 * @throws JOSEException If key generation failed.
		 */
		public static JWKSet generateAndPrefixNewRotatingKeys(final JWKSet currentJWKSet,
								      final int rsaKeyBitSize,
								      final boolean noEdDSA,
								      final Consumer<String> messageConsumer)
			throws JOSEException {

			return prefix(generate(rsaKeyBitSize, noEdDSA, messageConsumer), currentJWKSet);
		}


		/**
		 * Prevents instantiation.
		 */
		private OP() {}
	}


	/**
	 * OpenID Connect Federation JWK set generator.
	 */
	public static final class Federation {


		/**
		 * Generates a new OpenID Connect Federation JWK set: an RSA
		 * (RS256) and an EC P-256 (ES256) signing key.
		 *
		 * @param rsaKeyBitSize   The RSA key bit size.
		 * @param messageConsumer Receives a message for each generated
		 *                        key. Must not be {@code null}.
		 *
		 * @return The generated JWK set.
		 *
		 * @throws JOSEException If key generation failed.
		 */
		public static JWKSet generate(final int rsaKeyBitSize, final Consumer<String> messageConsumer)
			throws JOSEException {

			return new JWKSet(List.of(
				generateRSA(rsaKeyBitSize, messageConsumer),
				generateECP256(messageConsumer)));
		}


		/**
		 * Generates a new OpenID Connect Federation JWK set and appends
		 * the keys of the current set to it, each active key revoked
		 * as superseded.
		 *
		 * @param currentJWKSet   The current JWK set. Must not be
		 *                        {@code null}.
		 * @param rsaKeyBitSize   The RSA key bit size.
		 * @param messageConsumer Receives a message for each generated
		 *                        key. Must not be {@code null}.
		 *
		 * @return The new keys followed by the current ones.
		 *
		 * @throws JOSEException If key generation failed.
		 */
		public static JWKSet generateAndPrefixNewRotatingKeys(final JWKSet currentJWKSet,
								      final int rsaKeyBitSize,
								      final Consumer<String> messageConsumer)
			throws JOSEException {

			return prefix(generate(rsaKeyBitSize, messageConsumer), currentJWKSet);
		}


		/**
		 * Prevents instantiation.
		 */
		private Federation() {}
	}


	/**
	 * Returns the new keys followed by the current ones, where each
	 * current key not revoked yet is revoked as superseded, now.
	 *
	 * @param newJWKSet     The new JWK set. Must not be {@code null}.
	 * @param currentJWKSet The current JWK set. Must not be
	 *                      {@code null}.
	 *
	 * @return The combined JWK set.
	 */
	private static JWKSet prefix(final JWKSet newJWKSet, final JWKSet currentJWKSet) {

		KeyRevocation revocation = new KeyRevocation(DateUtils.nowWithSecondsPrecision(), KeyRevocation.Reason.SUPERSEDED);

		List<JWK> keys = new ArrayList<>(newJWKSet.getKeys());
		for (JWK jwk: currentJWKSet.getKeys()) {
			keys.add(jwk.getKeyRevocation() == null ? jwk.toRevokedJWK(revocation) : jwk);
		}
		return new JWKSet(keys);
	}


	/**
	 * Generates an RSA signing JWK for RS256.
	 *
	 * @param bitSize         The key bit size.
	 * @param messageConsumer The message consumer.
	 *
	 * @return The JWK with its private members.
	 *
	 * @throws JOSEException If key generation failed.
	 */
	private static JWK generateRSA(final int bitSize, final Consumer<String> messageConsumer)
		throws JOSEException {

		RSAPrivateCrtKey key;
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(new RSAKeyGenParameterSpec(bitSize, RSAKeyGenParameterSpec.F4));
			key = (RSAPrivateCrtKey) gen.generateKeyPair().getPrivate();
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Couldn't generate RSA key: " + e.getMessage(), e);
		}

		Map<String,Object> o = newSigningKey("RSA", "RS256");
		o.put("n", encode(key.getModulus(), 0));
		o.put("e", encode(key.getPublicExponent(), 0));
		o.put("d", encode(key.getPrivateExponent(), 0));
		o.put("p", encode(key.getPrimeP(), 0));
		o.put("q", encode(key.getPrimeQ(), 0));
		o.put("dp", encode(key.getPrimeExponentP(), 0));
		o.put("dq", encode(key.getPrimeExponentQ(), 0));
		o.put("qi", encode(key.getCrtCoefficient(), 0));
		return toJWK(o, "Generated RSA " + bitSize + " bit signing key with ID ", messageConsumer);
	}


	/**
	 * Generates an EC P-256 signing JWK for ES256.
	 *
	 * @param messageConsumer The message consumer.
	 *
	 * @return The JWK with its private member.
	 *
	 * @throws JOSEException If key generation failed.
	 */
	private static JWK generateECP256(final Consumer<String> messageConsumer)
		throws JOSEException {

		KeyPair keyPair;
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
			gen.initialize(new ECGenParameterSpec("secp256r1"));
			keyPair = gen.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Couldn't generate EC key: " + e.getMessage(), e);
		}

		ECPublicKey publicKey = (ECPublicKey) keyPair.getPublic();
		Map<String,Object> o = newSigningKey("EC", "ES256");
		o.put("crv", "P-256");
		o.put("x", encode(publicKey.getW().getAffineX(), 32));
		o.put("y", encode(publicKey.getW().getAffineY(), 32));
		o.put("d", encode(((ECPrivateKey) keyPair.getPrivate()).getS(), 32));
		return toJWK(o, "Generated EC P-256 signing key with ID ", messageConsumer);
	}


	/**
	 * Generates an Ed25519 signing JWK for EdDSA.
	 *
	 * @param messageConsumer The message consumer.
	 *
	 * @return The JWK with its private member.
	 *
	 * @throws JOSEException If key generation failed.
	 */
	private static JWK generateEd25519(final Consumer<String> messageConsumer)
		throws JOSEException {

		KeyPair keyPair;
		try {
			keyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new JOSEException("Couldn't generate Ed25519 key: " + e.getMessage(), e);
		}

		// The X.509 encoding of an Ed25519 public key ends with the 32 byte raw key
		byte[] spki = keyPair.getPublic().getEncoded();
		byte[] seed = ((EdECPrivateKey) keyPair.getPrivate()).getBytes()
			.orElseThrow(() -> new JOSEException("Ed25519 private key bytes not available"));

		Map<String,Object> o = newSigningKey("OKP", "EdDSA");
		o.put("crv", "Ed25519");
		o.put("x", Base64URL.encode(Arrays.copyOfRange(spki, spki.length - 32, spki.length)).toString());
		o.put("d", Base64URL.encode(seed).toString());
		return toJWK(o, "Generated Ed25519 signing key with ID ", messageConsumer);
	}


	/**
	 * Starts the JSON object of a new signing JWK with a random key ID.
	 *
	 * @param kty The key type.
	 * @param alg The JWS algorithm.
	 *
	 * @return The JSON object.
	 */
	private static Map<String,Object> newSigningKey(final String kty, final String alg) {

		byte[] kid = new byte[KEY_ID_BYTE_LENGTH];
		RANDOM.nextBytes(kid);

		Map<String,Object> o = JSONObjectUtils.newJSONObject();
		o.put("kty", kty);
		o.put("use", "sig");
		o.put("alg", alg);
		o.put("kid", Base64URL.encode(kid).toString());
		return o;
	}


	/**
	 * Parses the JSON object of a generated JWK and tells the message
	 * consumer about it.
	 *
	 * @param jsonObject      The JWK JSON object.
	 * @param message         The message, completed with the key ID.
	 * @param messageConsumer The message consumer.
	 *
	 * @return The JWK.
	 *
	 * @throws JOSEException If the JSON object is not a valid JWK.
	 */
	private static JWK toJWK(final Map<String,Object> jsonObject, final String message, final Consumer<String> messageConsumer)
		throws JOSEException {

		JWK jwk;
		try {
			jwk = JWK.parse(jsonObject);
		} catch (ParseException e) {
			throw new JOSEException("Invalid generated JWK: " + e.getMessage(), e);
		}
		messageConsumer.accept(message + jwk.getKeyID());
		return jwk;
	}


	/**
	 * Base64URL-encodes the big-endian unsigned bytes of the specified
	 * integer.
	 *
	 * @param value  The integer.
	 * @param length The byte length to left-pad to, zero for the
	 *               minimal length.
	 *
	 * @return The Base64URL string.
	 */
	private static String encode(final BigInteger value, final int length) {

		byte[] bytes = value.toByteArray();
		if (bytes.length > 1 && bytes[0] == 0) {
			bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
		}
		if (length > bytes.length) {
			byte[] padded = new byte[length];
			System.arraycopy(bytes, 0, padded, length - bytes.length, bytes.length);
			bytes = padded;
		}
		return Base64URL.encode(bytes).toString();
	}


	/**
	 * Prevents instantiation.
	 */
	private JWKsGenerator() {}
}
