package com.nimbusds.keystore.impl;

import com.nimbusds.common.store.StoreException;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObjectJSON;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKParameterNames;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.util.JSONObjectUtils;

import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;

import net.jcip.annotations.ThreadSafe;
import net.minidev.json.JSONObject;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Encrypts / decrypts JWK sets.
 */
@ThreadSafe
public final class JWKSetEncryption {


	/**
	 * The key store encryption key, {@code null} if none.
	 */
	private final @Nullable SecretKey aesKey;


	/**
	 * The encryption key ID, {@code null} if none.
	 */
	private final @Nullable String kid;


	/**
	 * Creates new JWK set encryption / decryption utility.
	 *
	 * @param encJWK The key store encryption key. Must be AES.
	 */
	public JWKSetEncryption(@Nullable final OctetSequenceKey encJWK) {

		// Without a key, encryption stays disabled and every encrypt or decrypt call throws from
		// ensureEnabled.
		aesKey = encJWK != null ? encJWK.toSecretKey("AES") : null;

		kid = encJWK != null ? encJWK.getKeyID() : null;
	}


	/**
	 * Returns the JWK set encryption AES key.
	 *
	 * @return The key, {@code null} if not configured.
	 */
	public @Nullable SecretKey getAESKey() {

		return aesKey;
	}


	/**
	 * Returns {@code true} if the JWK set encryption is enabled.
	 *
	 * @return {@code true} if enabled, {@code false} if disabled.
	 */
	public boolean isEnabled() {

		return aesKey != null;
	}


	/**
	 * Fails with a StoreException before any use of the AES key when none was configured.
	 */
	private void ensureEnabled() {

		if (! isEnabled()) {
			throw new StoreException("Key store encryption JWK not configured");
		}
	}


	/**
	 * Encrypts the private parameters of the specified JWK set.
	 *
	 * @param jwkSet The JWK set to encrypt.
	 *
	 * @return The encrypted JWK set.
	 */
	public EncryptedJWKSet encryptJWKSet(final JWKSet jwkSet) {

		Map<String,Object> jsonObject = JSONObjectUtils.newJSONObject();

		List<Object> keys = new LinkedList<>();

		for (JWK jwk: jwkSet.getKeys()) {

			Map<String,Object> encryptedJWK = encryptJWK(jwk);

			keys.add(encryptedJWK);
		}

		jsonObject.put("keys", keys);

		return new EncryptedJWKSet(jsonObject);
	}


	/**
	 * Decrypts the private parameters of the specified encrypted JWK
	 * set.
	 *
	 * @param encryptedJWKSet The encrypted JWK set to decrypt.
	 *
	 * @return The decrypted JWK set.
	 */
	public JWKSet decryptJWKSet(final EncryptedJWKSet encryptedJWKSet) {

		List<JWK> jwkList = new LinkedList<>();

		try {
			for (Map<String,Object> stringObjectMap : JSONObjectUtils.getJSONObjectArray(encryptedJWKSet.jsonObject(), "keys")) {
				jwkList.add(decryptJWK(new JSONObject(stringObjectMap)));
			}

		} catch (ParseException e) {
			throw new StoreException("Couldn't load JWK set: " + e.getMessage(), e);
		}

		return new JWKSet(jwkList);
	}


	/**
	 * Encrypts the private parameters of the specified JWK.
	 *
	 * @param jwk The JWK to encrypt.
	 *
	 * @return The JWK with encrypted private parameters.
	 */
	public Map<String,Object> encryptJWK(final JWK jwk) {

		ensureEnabled();

		Map<String,Object> publicParams = new HashMap<>();

		Map<String,Object> privateParams = new HashMap<>();

		// Members named in the public parameter set stay in clear. All other members, including
		// unrecognised ones, go into the encrypted payload.
		for (Map.Entry<String,Object> en: jwk.toJSONObject().entrySet()) {

			if (JWKParameterNames.PUBLIC.contains(en.getKey())) {
				publicParams.put(en.getKey(), en.getValue());
				continue;
			}

			privateParams.put(en.getKey(), en.getValue());
		}

		Map<String,Object> jsonObject = JSONObjectUtils.newJSONObject();

		jsonObject.putAll(publicParams);

		// A JWK with only public members gets no "prv" member, so decryptJWK parses it as it
		// stands.
		if (! privateParams.isEmpty()) {

			// Direct encryption uses the AES key itself as the content key, so its length must
			// suit A128GCM (128 bits), otherwise encrypt throws.
			JWEObjectJSON encryptedPrivateParams = new JWEObjectJSON(
				new JWEHeader.Builder(JWEAlgorithm.DIR, EncryptionMethod.A128GCM).keyID(kid).build(),
				new Payload(privateParams));

			try {
				encryptedPrivateParams.encrypt(new DirectEncrypter(aesKey));

			} catch (JOSEException e) {
				throw new StoreException("Couldn't encrypt JWK: " + e.getMessage(), e);
			}

			// Stored in flattened JSON serialisation, which extractJWEObjectJSON parses back.
			jsonObject.put("prv", new JSONObject(encryptedPrivateParams.toFlattenedJSONObject()));
		}

		return jsonObject;
	}


	/**
	 * Decrypts the private parameters of the specified JWK.
	 *
	 * @param jsonObject The JWK with encrypted private parameters.
	 *
	 * @return The JWK with decrypted private parameters.
	 */
	public JWK decryptJWK(final Map<String,Object> jsonObject) {

		// The key is required even for entries that carry no "prv" member.
		ensureEnabled();

		try {
			JWEObjectJSON jwe = extractJWEObjectJSON(jsonObject);

			if (jwe == null) {
				return JWK.parse(jsonObject);
			}

			// A wrong key or altered ciphertext fails here and is reported as a StoreException.
			jwe.decrypt(new DirectDecrypter(aesKey));

			// Works on a copy so the caller's map is left unchanged. "prv" is removed before the
			// decrypted members are merged in, and those overwrite any same-named clear member.
			HashMap<String,Object> copy = new HashMap<>(jsonObject);
			copy.remove("prv");
			copy.putAll(jwe.getPayload().toJSONObject());
			return JWK.parse(copy);

		} catch (ParseException | JOSEException e) {
			throw new StoreException("Couldn't decrypt JWK: " + e.getMessage(), e);
		}
	}


	/**
	 * Extracts the AES-128-GCM in JWE JSON serialisation from the
	 * specified JWK's JSON object.
	 *
	 * @param jsonObject The JWK JSON object.
	 *
	 * @return The JWE object, {@code null} if none was found.
	 */
	static @Nullable JWEObjectJSON extractJWEObjectJSON(final Map<String,Object> jsonObject) {

		try {
			Map<String,Object> prv = JSONObjectUtils.getJSONObject(jsonObject, "prv");

			// No "prv" member means the JWK was stored without private parameters.
			if (prv == null) {
				return null;
			}
			return JWEObjectJSON.parse(prv);

		} catch (ParseException e) {
			throw new StoreException(e.getMessage(), e);
		}
	}
}
