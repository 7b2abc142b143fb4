/*
 * Round-trips text through StringCoder's zip-to-Base64 and byte helpers and pins its hashes of
 * "abc". It checks that undecodable input is returned as is or gives null, and decrypts an RSA
 * ciphertext with a Base64 private key.
 */
package com.app.common.encrypt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

class EncodingTest {

	@Test
	void stringCoderRoundTripsAndHashes() {
		// Chinese characters make sure multibyte text survives the round trip.
		String text = "网关 gateway, gateway, gateway";
		String zipped = StringCoder.zipToBase64(text);
		assertEquals(text, StringCoder.unzipFromBase64(zipped));
		assertEquals("kAFQmDzST7DWlj99KOF/cg==", StringCoder.md5Hash("abc"));
		assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", StringCoder.shaHash("abc"));
		assertEquals(text, StringCoder.fromByteArray(StringCoder.fromBase64(StringCoder.toBase64(StringCoder.toByteArray(text)))));
	}

	@Test
	void undecodableInputIsReturnedAsItWas() {
		assertEquals("not base64!", StringCoder.unzipFromBase64("not base64!"));
		// Valid Base64 that is not zip data comes back unchanged, just like text that is not
		// Base64.
		assertEquals("YWJj", StringCoder.unzipFromBase64("YWJj"));
		assertNull(Base64Coder.decode("%%%"));
		assertNull(GZip.unzip("abc".getBytes()));
	}

	@Test
	void rsaDecryptsWithAPkcs8Key() throws Exception {
		KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.ENCRYPT_MODE, pair.getPublic());
		String secret = Base64.getEncoder().encodeToString(cipher.doFinal("zk-pass".getBytes(StandardCharsets.UTF_8)));
		// getEncoded on an RSA private key gives PKCS#8 bytes, which are passed to decrypt in
		// Base64 form.
		assertEquals("zk-pass", RSA.decrypt(secret, Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded())));
	}
}
