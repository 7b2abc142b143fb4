/*
 * Wraps java.util.Base64's basic alphabet; encoding returns a char array of the encoded text.
 */
package com.app.common.encrypt;

import java.util.Base64;

public class Base64Coder {

	public static char[] encode(byte[] in) {
		return Base64.getEncoder().encodeToString(in).toCharArray();
	}

	/**
	 * Null when the text is not Base64.
	 */
	public static byte[] decode(String s) {
		try {
			return Base64.getDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
