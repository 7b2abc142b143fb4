package com.gw.common.utils;

/**
 * 说明：客户端连接监听器
 */
public interface IConnectionListener {
	/**
	 * 连接开启通知
	 *
	 * @param serverKey 服务标识
	 */
	void onConnected(String serverKey);

	/**
	 * 连接断开通知
	 *
	 * @param serverKey 服务标识
	 */
	void onDisconnected(String serverKey);
}
