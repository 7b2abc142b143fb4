/*
 * Stand-in for the gateway connector library (com.gateway.connector), which cannot be had here.
 * Written from its callers in this project only; see README.md.
 */
package com.gateway.connector.tcp.server;

import com.gateway.connector.proto.Proto;

import java.util.Map;

/**
 * A reply: the frame to send and the session id of the link it goes to.
 */
public class MessageWrapper {
	public enum MessageProtocol {
		REPLY
	}

	final MessageProtocol protocol;
	final String sessionId;
	final Proto proto;
	Map<String, Object> bodyMap;

	public MessageWrapper(MessageProtocol protocol, String sessionId, Proto proto) {
		this.protocol = protocol;
		this.sessionId = sessionId;
		this.proto = proto;
	}

	public void setBodyMap(Map<String, Object> bodyMap) {
		this.bodyMap = bodyMap;
	}
}
