// Stand-in for the JOSE library's direct JWE encrypter: only the members this project calls.
package com.nimbusds.jose.crypto;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWECryptoParts;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.util.Base64URL;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class DirectEncrypter {


	private static final SecureRandom RANDOM = new SecureRandom();


	private final SecretKey key;


	public DirectEncrypter(final SecretKey key) {

		this.key = key;
	}


	// AES-GCM with a random 96-bit IV and a 128-bit tag; the key length must match the "enc".
	public JWECryptoParts encrypt(final JWEHeader header, final byte[] clearText, final byte[] aad)
		throws JOSEException {

		checkHeaderAndKey(header, key);
		byte[] iv = new byte[12];
		RANDOM.nextBytes(iv);
		byte[] out;
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getEncoded(), "AES"), new GCMParameterSpec(128, iv));
			cipher.updateAAD(aad);
			out = cipher.doFinal(clearText);
		} catch (GeneralSecurityException e) {
			throw new JOSEException("AES/GCM encryption failed: " + e.getMessage(), e);
		}
		return new JWECryptoParts(
			Base64URL.encode(iv),
			Base64URL.encode(Arrays.copyOfRange(out, 0, out.length - 16)),
			Base64URL.encode(Arrays.copyOfRange(out, out.length - 16, out.length)));
	}


	// Shared with the decrypter: alg must be "dir" and the key as long as the "enc" requires.
	static void checkHeaderAndKey(final JWEHeader header, final SecretKey key)
		throws JOSEException {

		if (header.getAlgorithm() != JWEAlgorithm.DIR) {
			throw new JOSEException("Unsupported JWE algorithm " + header.getAlgorithm() + ", must be dir");
		}
		byte[] keyBytes = key.getEncoded();
		if (keyBytes == null || keyBytes.length * 8 != header.getEncryptionMethod().cekBitLength()) {
			throw new JOSEException("The key length must be " + header.getEncryptionMethod().cekBitLength() + " bits for " + header.getEncryptionMethod());
		}
	}
}
