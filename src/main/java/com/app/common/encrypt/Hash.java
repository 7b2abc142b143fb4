package com.app.common.encrypt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * hash算法
 */
public class Hash {
  public static byte[] md5(byte[] array) {
    String algorithm = "MD5" ;
    return hash(array, algorithm);
  }
  
  public static byte[] sha(byte[] array) {
    String algorithm = "SHA-1" ;
    return hash(array, algorithm);
  }
  
  /**
   * Returns null when the JVM has no provider for the algorithm, so callers get null rather than
   * an exception.
   */
  private static byte[] hash(byte[] array, String algorithm) {
    try {
      MessageDigest digest = MessageDigest.getInstance(algorithm);
      digest.update(array);
      return digest.digest();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return null;
  }
}
