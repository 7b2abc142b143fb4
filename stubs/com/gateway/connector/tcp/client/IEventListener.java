/*
 * Stand-in for the gateway connector library (com.gateway.connector), which cannot be had here.
 * Written from its callers in this project only; see README.md.
 */
package com.gateway.connector.tcp.client;

public interface IEventListener {
	/**
	 * 1 connected, 2 logged in, 0 closed.
	 */
	void onEvent(int code);
}
