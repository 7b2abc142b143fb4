/*
 * Stand-in for the gateway connector library (com.gateway.connector), which cannot be had here.
 * Written from its callers in this project only; see README.md.
 */
package com.gateway.connector.tcp.client;

public interface IRspCallBack {
	/**
	 * The reply of an asynchronous request, as UTF-8 text.
	 */
	void onResponse(String response);
}
