/*
 * Stand-in for the gateway connector library (com.gateway.connector), which cannot be had here.
 * Written from its callers in this project only; see README.md.
 */
package com.gateway.connector.tcp.client;

public interface IMessage<T> {
	/**
	 * A push on a subscribed topic, or the snapshot of a subscription with image.
	 */
	void onMessage(String topic, T message);
}
