/*
 * Stand-in for the gateway connector library (com.gateway.connector), which cannot be had here.
 * Written from its callers in this project only; see README.md.
 */
package com.gateway.connector.tcp.client;

import com.gateway.connector.proto.Proto;
import com.gateway.connector.utils.JsonUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * One client link to a TcpServer. Replies complete the request that sent them; pushes and
 * callbacks are handed to the listeners on one thread, in the order they arrived.
 */
public class GateWayApi {
	/** How long requestSync waits when no wait time is given (ms). */
	public static long defaultWaitTime = 30000;

	private boolean gzip;
	private boolean reconnectFlag;
	private IEventListener eventListener;
	private Socket socket;
	private DataOutputStream out;
	private volatile boolean login;
	private String sessionId = "";
	private final AtomicBoolean closed = new AtomicBoolean();
	private final AtomicLong seq = new AtomicLong();
	private final Map<Long, CompletableFuture<Proto>> pending = new ConcurrentHashMap<Long, CompletableFuture<Proto>>();
	/** Per topic, each listener with the handler that converts the body for it. */
	private final Map<String, Map<IMessage<?>, Consumer<byte[]>>> listeners = new ConcurrentHashMap<String, Map<IMessage<?>, Consumer<byte[]>>>();
	private final ExecutorService dispatcher = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "GateWayApi-dispatch");
		t.setDaemon(true);
		return t;
	});

	public void setGzip(boolean gzip) {
		this.gzip = gzip;
	}

	/**
	 * Kept for the caller; the stand-in never reconnects by itself.
	 */
	public void setReconnectFlag(boolean reconnectFlag) {
		this.reconnectFlag = reconnectFlag;
	}

	public void setEventlistener(IEventListener eventListener) {
		this.eventListener = eventListener;
	}

	/**
	 * Opens the link (event 1) and logs in as userName within timeoutSeconds (event 2). The
	 * stand-in has no TLS, so ssl must be false.
	 */
	public void connect(String host, int port, String userName, String password, boolean ssl, int timeoutSeconds)
			throws IOException {
		if (ssl) {
			throw new IOException("the stand-in connector has no TLS");
		}
		socket = new Socket();
		socket.connect(new InetSocketAddress(host, port), timeoutSeconds * 1000);
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		fire(1);
		try {
			send(new Proto(Proto.LOGIN, 0, "", userName, password == null ? "" : password, null));
			socket.setSoTimeout(timeoutSeconds * 1000);
			sessionId = Proto.read(in).getSessionId();
			socket.setSoTimeout(0);
		} catch (IOException e) {
			disconnect();
			throw e;
		}
		login = true;
		new Thread(() -> read(in), "GateWayApi-" + sessionId).start();
		fire(2);
	}

	private void read(DataInputStream in) {
		try {
			while (true) {
				Proto p = Proto.read(in);
				if (p.type == Proto.REPLY) {
					CompletableFuture<Proto> f = pending.remove(p.seq);
					if (f != null) {
						f.complete(p);
					}
				} else if (p.type == Proto.PUSH) {
					for (Consumer<byte[]> handler : listeners.getOrDefault(p.topic, new ConcurrentHashMap<>()).values()) {
						dispatcher.execute(() -> handler.accept(p.body));
					}
				}
			}
		} catch (IOException e) {
			disconnect();
		}
	}

	private void fire(int code) {
		if (eventListener != null) {
			eventListener.onEvent(code);
		}
	}

	public boolean isLogin() {
		return login;
	}

	private synchronized void send(Proto p) throws IOException {
		if (closed.get()) {
			throw new IOException("link is closed");
		}
		p.write(out, gzip);
	}

	private CompletableFuture<Proto> request(byte type, String sid, String serverName, String topic, byte[] body)
			throws IOException {
		long id = seq.incrementAndGet();
		CompletableFuture<Proto> f = new CompletableFuture<Proto>();
		pending.put(id, f);
		f.whenComplete((p, e) -> pending.remove(id));
		String session = sid == null ? sessionId : sessionId + "=NOP=" + sid;
		send(new Proto(type, id, session, serverName, topic, body));
		return f;
	}

	@SuppressWarnings("unchecked")
	private static <T> T convert(byte[] body, Class<T> clazz) {
		if (body == null || clazz == byte[].class) {
			return (T) body;
		}
		String text = new String(body, StandardCharsets.UTF_8);
		return clazz == String.class ? (T) text : JsonUtils.Deserialize(text, clazz);
	}

	private <T> void addListener(String topic, IMessage<T> listener, Class<T> clazz) {
		listeners.computeIfAbsent(topic, t -> new ConcurrentHashMap<IMessage<?>, Consumer<byte[]>>())
				.putIfAbsent(listener, body -> listener.onMessage(topic, convert(body, clazz)));
	}

	public <T> void subscribe(String topic, IMessage<T> listener, Class<T> clazz) throws IOException {
		addListener(topic, listener, clazz);
		send(new Proto(Proto.SUBSCRIBE, 0, sessionId, "", topic, null));
	}

	/**
	 * Subscribes and asks svrID for the topic's snapshot, which reaches the listener before any
	 * push.
	 */
	public <T> boolean subscribe(String svrID, String topic, IMessage<T> listener, Class<T> clazz) throws IOException {
		request(Proto.SUBSCRIBE_IMAGE, null, svrID, topic, null).thenAccept(p -> {
			addListener(topic, listener, clazz);
			dispatcher.execute(() -> listener.onMessage(topic, convert(p.body, clazz)));
		});
		return true;
	}

	public <T> void unSubscribe(String topic, IMessage<T> listener, Class<T> clazz) throws IOException {
		Map<IMessage<?>, Consumer<byte[]>> set = listeners.get(topic);
		if (set != null && set.remove(listener) != null) {
			if (set.isEmpty()) {
				send(new Proto(Proto.UNSUBSCRIBE, 0, sessionId, "", topic, null));
			}
		}
	}

	public <T> T requestSync(String serverName, String method, byte[] body, Class<T> clazz, long... waitTime)
			throws Exception {
		return requestSync(null, serverName, method, body, clazz, waitTime);
	}

	/**
	 * Waits up to waitTime ms (defaultWaitTime when none is given) for the reply.
	 */
	public <T> T requestSync(String sid, String serverName, String method, byte[] body, Class<T> clazz,
			long... waitTime) throws Exception {
		CompletableFuture<Proto> f = request(Proto.REQUEST, sid, serverName, method, body);
		try {
			return convert(f.get(waitTime.length > 0 ? waitTime[0] : defaultWaitTime, TimeUnit.MILLISECONDS).body,
					clazz);
		} catch (ExecutionException e) {
			throw (Exception) e.getCause();
		} finally {
			f.cancel(false);
		}
	}

	public void requestAsync(String serverName, String method, byte[] body, long waitTime, IRspCallBack callBack,
			String sid) throws IOException {
		requestAsync(serverName, method, body, waitTime, sid,
				p -> callBack.onResponse(p.body == null ? null : new String(p.body, StandardCharsets.UTF_8)));
	}

	public void requestAsync(String serverName, String method, byte[] body, long waitTime, PRspCallBack callBack,
			String sid) throws IOException {
		requestAsync(serverName, method, body, waitTime, sid, p -> callBack.onResponse(p.body));
	}

	private void requestAsync(String serverName, String method, byte[] body, long waitTime, String sid,
			Consumer<Proto> handler) throws IOException {
		request(Proto.REQUEST, sid, serverName, method, body).orTimeout(waitTime, TimeUnit.MILLISECONDS)
				.thenAccept(p -> dispatcher.execute(() -> handler.accept(p)));
	}

	/**
	 * Closes the link; event 0 is sent once, and only for a link that was opened.
	 */
	public void disconnect() {
		if (closed.compareAndSet(false, true)) {
			login = false;
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
			}
			for (CompletableFuture<Proto> f : pending.values()) {
				f.completeExceptionally(new IOException("link is closed"));
			}
			dispatcher.shutdown();
			if (out != null) {
				fire(0);
			}
		}
	}
}
