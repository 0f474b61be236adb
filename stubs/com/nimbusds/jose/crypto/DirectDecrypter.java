// Stand-in for the JOSE library's direct JWE decrypter: only the members this project calls.
package com.nimbusds.jose.crypto;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWECryptoParts;
import com.nimbusds.jose.JWEHeader;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class DirectDecrypter {


	private final SecretKey key;


	public DirectDecrypter(final SecretKey key) {

		this.key = key;
	}


	// A wrong key, or an altered header, IV, cipher text or tag fails the tag check.
	public byte[] decrypt(final JWEHeader header, final JWECryptoParts parts, final byte[] aad)
		throws JOSEException {

		DirectEncrypter.checkHeaderAndKey(header, key);
		byte[] iv = parts.initializationVector().decode();
		byte[] tag = parts.authenticationTag().decode();
		if (iv.length != 12 || tag.length != 16) {
			throw new JOSEException("Invalid AES/GCM IV or authentication tag length");
		}
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		in.writeBytes(parts.cipherText().decode());
		in.writeBytes(tag);
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getEncoded(), "AES"), new GCMParameterSpec(128, iv));
			cipher.updateAAD(aad);
			return cipher.doFinal(in.toByteArray());
		} catch (GeneralSecurityException e) {
			throw new JOSEException("AES/GCM decryption failed: " + e.getMessage(), e);
		}
	}
}
