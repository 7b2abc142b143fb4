/*
 * Converts between strings, UTF-8 bytes and Base64. It also combines these with Hash and GZip so
 * that digests and gzip output travel as Base64 text.
 */
package com.app.common.encrypt;

import java.io.UnsupportedEncodingException;

public class StringCoder {
  
  public static byte[] toByteArray(String str) {
    try {
      return str.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return null;
  }
  
  public static String fromByteArray(byte[] array) {
    try {
      return new String(array, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return null;
  }
  
  public static String toBase64(byte[] array) {
    return new String(Base64Coder.encode(array));
  }
  
  
  public static byte[] fromBase64(String str) {
    return Base64Coder.decode(str);
  }
 
  /**
   * For example, md5Hash("abc") hashes the UTF-8 bytes into 16 bytes, which Base64 renders as 24
   * characters including padding.
   */
  public static String md5Hash(String str) {
    byte[] array = toByteArray(str);
    byte[] buf = Hash.md5(array);
    return toBase64(buf);
  }
  
  public static String shaHash(String str) {
    byte[] array = toByteArray(str);
    byte[] buf = Hash.sha(array);
    return toBase64(buf);
  }
  
  public static String zipToBase64(String str) {
    // Falls back to the input unchanged when encoding or zipping yields null, so the result may be
    // plain text rather than Base64.
    String result = str;
    byte[] buf = toByteArray(str);
    if(buf != null) {
      byte[] zip = GZip.zip(buf);
      if(zip != null) {
        result = toBase64(zip);
      }
    }
    
    return result;
  }
  
  public static String unzipFromBase64(String base64) {
    // Returns the input as it is when decoding or unzipping yields null.
    String result = base64;
    byte[] array = fromBase64(base64);
    if(array != null) {
      byte[] buf = GZip.unzip(array);
      if(buf != null) {
        result = fromByteArray(buf);
      }
    }
    return result;
  }
}
