package com.app.common.encrypt;

/**
 * 加密数据
 */
public class EncryData {
	// 密文
	public String data;
	// 密钥
	public String encryptkey;
}
