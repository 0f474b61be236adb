// Stand-in for the JOSE library's JWK set loader: only the members this project calls.
package com.nimbusds.jose.jwk.loader;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.IOUtils;
import com.nimbusds.jose.util.JSONObjectUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;

public final class JWKSetLoader {


	// The JWK curve names of the supported EC keys and their JCA names.
	private static final Map<String,String> CURVES = Map.of("P-256", "secp256r1", "P-384", "secp384r1", "P-521", "secp521r1");


	// The property value is the JWK set JSON or its Base64URL encoding; null when absent or blank.
	public static @Nullable JWKSet loadFromProperty(final Properties props, final String key)
		throws JOSEException {

		String value = props.getProperty(key);
		if (value == null || value.isBlank()) {
			return null;
		}
		String json = value.trim().startsWith("{") ? value : new Base64URL(value).decodeToString();
		return parse(json);
	}


	// Reads a UTF-8 JSON JWK set and closes the stream; null for a null stream.
	public static @Nullable JWKSet loadFromInputStream(final @Nullable InputStream stream)
		throws JOSEException {

		if (stream == null) {
			return null;
		}
		try (stream) {
			return parse(IOUtils.readInputStreamToString(stream));
		} catch (IOException e) {
			throw new JOSEException("Couldn't read JWK set: " + e.getMessage(), e);
		}
	}


	private static JWKSet parse(final String json)
		throws JOSEException {

		try {
			return JWKSet.parse(json);
		} catch (ParseException e) {
			throw new JOSEException("Invalid JWK set: " + e.getMessage(), e);
		}
	}


	// The token's RSA / EC private keys with a certificate as signing JWKs (SunPKCS11 configured inline); null when disabled.
	public static @Nullable JWKSet loadFromPKCS11(final PKCS11Configuration config, final FileInputStreamSource fisSource)
		throws JOSEException {

		if (! config.isPKCS11Enabled()) {
			return null;
		}

		String configFile = config.getPKCS11ConfigurationFile();
		if (configFile == null) {
			throw new JOSEException("Missing PKCS#11 configuration file");
		}
		String configText;
		// A path the source doesn't hold (e.g. outside /WEB-INF) is read from the file system.
		try (InputStream fromSource = fisSource.getInputStream(configFile);
		     InputStream stream = fromSource != null ? fromSource : new FileInputStream(configFile)) {
			configText = IOUtils.readInputStreamToString(stream);
		} catch (IOException e) {
			throw new JOSEException("Couldn't read PKCS#11 configuration file " + configFile + ": " + e.getMessage(), e);
		}

		Provider sunPKCS11 = Security.getProvider("SunPKCS11");
		if (sunPKCS11 == null) {
			throw new JOSEException("The SunPKCS11 provider is not available");
		}

		char[] pin = config.getPKCS11KeyStorePassword();
		Set<String> keyIDs = config.getPKCS11KeyIDs();
		try {
			Provider provider = sunPKCS11.configure("--" + configText);
			KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
			keyStore.load(null, pin);

			List<JWK> keys = new ArrayList<>();
			for (String alias: Collections.list(keyStore.aliases())) {
				if ((! keyIDs.isEmpty() && ! keyIDs.contains(alias)) || ! keyStore.isKeyEntry(alias)) {
					continue;
				}
				Certificate cert = keyStore.getCertificate(alias);
				if (cert == null || ! (keyStore.getKey(alias, pin) instanceof PrivateKey privateKey)) {
					continue;
				}
				Map<String,Object> jsonObject = toPublicJSONObject(cert.getPublicKey());
				if (jsonObject == null) {
					continue;
				}
				jsonObject.put("use", "sig");
				jsonObject.put("kid", alias);
				keys.add(new JWK(jsonObject, privateKey, keyStore));
			}
			return new JWKSet(keys);

		} catch (GeneralSecurityException | IOException | ParseException | RuntimeException e) {
			Throwable root = e;
			while (root.getCause() != null) {
				root = root.getCause();
			}
			throw new JOSEException("Couldn't load PKCS#11 keys: " + e.getMessage() + (root != e ? ": " + root.getMessage() : ""), e);
		}
	}


	// The public JWK members of an RSA or EC (P-256, P-384, P-521) key, null for other keys.
	private static @Nullable Map<String,Object> toPublicJSONObject(final PublicKey publicKey)
		throws GeneralSecurityException {

		Map<String,Object> o = JSONObjectUtils.newJSONObject();
		if (publicKey instanceof RSAPublicKey rsaKey) {
			o.put("kty", "RSA");
			o.put("n", Base64URL.encode(toUnsignedBytes(rsaKey.getModulus(), 0)).toString());
			o.put("e", Base64URL.encode(toUnsignedBytes(rsaKey.getPublicExponent(), 0)).toString());
			return o;
		}
		if (publicKey instanceof ECPublicKey ecKey) {
			for (Map.Entry<String,String> curve: CURVES.entrySet()) {
				AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
				params.init(new ECGenParameterSpec(curve.getValue()));
				ECParameterSpec spec = params.getParameterSpec(ECParameterSpec.class);
				ECParameterSpec keySpec = ecKey.getParams();
				if (spec.getCurve().equals(keySpec.getCurve()) && spec.getGenerator().equals(keySpec.getGenerator()) && spec.getOrder().equals(keySpec.getOrder())) {
					int length = (spec.getCurve().getField().getFieldSize() + 7) / 8;
					o.put("kty", "EC");
					o.put("crv", curve.getKey());
					o.put("x", Base64URL.encode(toUnsignedBytes(ecKey.getW().getAffineX(), length)).toString());
					o.put("y", Base64URL.encode(toUnsignedBytes(ecKey.getW().getAffineY(), length)).toString());
					return o;
				}
			}
		}
		return null;
	}


	// Big-endian unsigned bytes, left-padded to the length if it is above zero.
	private static byte[] toUnsignedBytes(final BigInteger value, final int length) {

		byte[] bytes = value.toByteArray();
		if (bytes.length > 1 && bytes[0] == 0) {
			bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
		}
		if (length <= bytes.length) {
			return bytes;
		}
		byte[] padded = new byte[length];
		System.arraycopy(bytes, 0, padded, length - bytes.length, bytes.length);
		return padded;
	}


	private JWKSetLoader() {}
}
