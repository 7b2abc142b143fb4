/*
 * Stand-in for the gateway connector library (com.gateway.connector), which cannot be had here.
 * Written from its callers in this project only; see README.md.
 */
package com.gateway.connector.tcp.server;

import com.gateway.connector.proto.Proto;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accepts client links on host:port. A link logs in, then sends requests, which the proxy answers
 * on its executor, and subscriptions, which notify pushes to.
 */
public class TcpServer {
	private final Logger logger = LoggerFactory.getLogger(TcpServer.class);
	private final AtomicLong sessionCount = new AtomicLong();
	private final Map<String, Link> sessions = new ConcurrentHashMap<String, Link>();
	private boolean gzip;
	private ServerSocket serverSocket;
	private AbstractApiProxy proxy;

	public void setGzip(boolean gzip) {
		this.gzip = gzip;
	}

	public void start(AbstractApiProxy proxy, String host, int port) throws IOException {
		this.proxy = proxy;
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(host, port));
		proxy.server = this;
		new Thread(() -> {
			while (!serverSocket.isClosed()) {
				try {
					Link link = new Link(serverSocket.accept());
					new Thread(link::run, "TcpServer-link").start();
				} catch (IOException e) {
					logger.debug("accept ended: {}", e.toString());
				}
			}
		}, "TcpServer-" + port).start();
		logger.info("TcpServer listening on {}:{}", host, port);
	}

	public void stop() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
		}
		for (Link link : sessions.values()) {
			link.close();
		}
	}

	List<String> push(String topic, String body) {
		List<String> reached = new ArrayList<String>();
		byte[] bytes = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
		for (Link link : sessions.values()) {
			if (link.topics.contains(topic)) {
				synchronized (link) {
					if (link.send(new Proto(Proto.PUSH, 0, link.sessionId, "", topic, bytes))) {
						reached.add(link.sessionId);
					}
				}
			}
		}
		return reached;
	}

	/**
	 * Asks the proxy and sends its reply to the link its session id names.
	 */
	private void reply(Proto request) {
		String content = request.body == null ? "" : new String(request.body, StandardCharsets.UTF_8);
		MessageWrapper mw = proxy.OnRequestReply(new SystemMessage(), request, request.serverName, request.topic,
				content);
		Link target = mw == null ? null : sessions.get(mw.sessionId);
		if (target != null) {
			mw.proto.type = Proto.REPLY;
			synchronized (target) {
				target.send(mw.proto);
			}
		}
	}

	private class Link {
		final Socket socket;
		final DataOutputStream out;
		final Set<String> topics = ConcurrentHashMap.newKeySet();
		String sessionId = "";

		Link(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		}

		void run() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				while (true) {
					Proto p = Proto.read(in);
					switch (p.type) {
					case Proto.LOGIN:
						sessionId = p.serverName + "#" + sessionCount.incrementAndGet();
						sessions.put(sessionId, this);
						synchronized (this) {
							send(new Proto(Proto.LOGIN, p.seq, sessionId, "", "", null));
						}
						break;
					case Proto.REQUEST:
						proxy.executorService.execute(() -> reply(p));
						break;
					case Proto.SUBSCRIBE:
						topics.add(p.topic);
						break;
					case Proto.UNSUBSCRIBE:
						topics.remove(p.topic);
						break;
					case Proto.SUBSCRIBE_IMAGE:
						// The snapshot goes out before any push on the topic reaches this link.
						proxy.executorService.execute(() -> {
							synchronized (this) {
								topics.add(p.topic);
								reply(p);
							}
						});
						break;
					default:
						break;
					}
				}
			} catch (Exception e) {
				logger.debug("link {} closed: {}", sessionId, e.toString());
			}
			close();
		}

		boolean send(Proto p) {
			try {
				p.write(out, gzip);
				return true;
			} catch (IOException e) {
				close();
				return false;
			}
		}

		void close() {
			sessions.remove(sessionId);
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
