/*
 * Computes an MD5 or SHA-1 digest of a whole byte array through one shared helper.
 */
package com.app.common.encrypt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * hash算法
 */
public class Hash {
  public static byte[] md5(byte[] array) {
    return hash(array, "MD5");
  }
  
  public static byte[] sha(byte[] array) {
    return hash(array, "SHA-1");
  }
  
  private static byte[] hash(byte[] array, String algorithm) {
    try {
      MessageDigest digest = MessageDigest.getInstance(algorithm);
      digest.update(array);
      return digest.digest();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    // Returns null instead of throwing when the algorithm is unavailable, so callers must handle
    // null.
    return null;
  }
}
