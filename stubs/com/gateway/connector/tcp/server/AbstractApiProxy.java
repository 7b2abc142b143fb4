/*
 * Stand-in for the gateway connector library (com.gateway.connector), which cannot be had here.
 * Written from its callers in this project only; see README.md.
 */
package com.gateway.connector.tcp.server;

import com.gateway.connector.proto.Proto;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application side of a TcpServer: answers requests and pushes to subscribers.
 */
public abstract class AbstractApiProxy {
	/** Runs the requests of every link. */
	protected ExecutorService executorService = Executors.newCachedThreadPool();

	TcpServer server;

	public abstract MessageWrapper OnRequestReply(SystemMessage sMsg, Proto proto, String serverName, String topic,
			String content);

	/**
	 * Pushes the body to every link subscribed to the topic; returns their session ids.
	 */
	public List<String> notify(String topic, String body) {
		return server == null ? new ArrayList<String>() : server.push(topic, body);
	}
}
