/*
 * Decrypts RSA ciphertext with a Base64 PKCS#8 private key, using the provider's default mode and
 * padding for the bare "RSA" transformation.
 */
package com.app.common.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public class RSA {

	/**
	 * Base64 ciphertext and Base64 PKCS#8 private key in, UTF-8 text out.
	 */
	public static String decrypt(String cipherText, String privateKey) throws Exception {
		PrivateKey key = KeyFactory.getInstance("RSA")
				.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)));
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.DECRYPT_MODE, key);
		// Bad Base64 throws IllegalArgumentException; a wrong key or padding fails in doFinal.
		return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
	}
}
