/*
 * Stand-in for the gateway connector library (com.gateway.connector), which cannot be had here.
 * Written from its callers in this project only; see README.md.
 */
package com.gateway.connector.tcp.client;

public interface PRspCallBack {
	/**
	 * The reply of an asynchronous request, as bytes.
	 */
	void onResponse(byte[] response);
}
