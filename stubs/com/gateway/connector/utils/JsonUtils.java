/*
 * Stand-in for the gateway connector library (com.gateway.connector), which cannot be had here.
 * Written from its callers in this project only; see README.md.
 */
package com.gateway.connector.utils;

import com.alibaba.fastjson2.JSON;

import java.util.List;

public class JsonUtils {
	public static String Serializer(Object obj) {
		return JSON.toJSONString(obj);
	}

	public static byte[] SerializerBytes(Object obj) {
		return JSON.toJSONBytes(obj);
	}

	public static <T> T Deserialize(String json, Class<T> clazz) {
		return JSON.parseObject(json, clazz);
	}

	public static <T> List<T> Deserialize2(String json, Class<T> clazz) {
		return JSON.parseArray(json, clazz);
	}
}
