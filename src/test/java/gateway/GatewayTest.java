/*
 * Starts ZooKeeper, one gateway server and one client once for the whole class, then sends
 * requests, asynchronous requests, subscriptions, snapshot subscriptions and session status
 * messages through the client and checks what the server's handlers send back. The static key,
 * resource and client are shared by every test, so each test undoes its own subscriptions. The
 * last test instead builds its own server key, client and Spring contexts, and stops and restarts
 * its server to watch the client follow it.
 */
package gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.app.common.TestEnv;
import com.app.common.exception.CodeException;
import com.gateway.connector.tcp.client.IMessage;
import com.gateway.connector.tcp.client.IRspCallBack;
import com.gateway.connector.tcp.client.PRspCallBack;
import com.gw.common.utils.Consts;
import com.gw.common.utils.GwClientWrapper;
import com.gw.common.utils.GwServerResource;
import com.gw.common.utils.GwServerWrapper;
import com.gw.common.utils.IConnectionListener;
import com.gw.common.utils.ServerGwWrapper;
import com.gw.common.utils.YmTopicHandlerMapping;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * A server started by ServerGwWrapper.Start and registered on ZooKeeper, and a client that finds
 * it there, over real TCP.
 */
class GatewayTest {
	/**
	 * Set once in start and shared by all tests; key names the server both in its start arguments
	 * and in every client call.
	 */
	static String key;
	static GwServerResource resource;
	static GwClientWrapper client;

	@BeforeAll
	static void start() throws Exception {
		// ZooKeeper comes first, since the server registers there and the client looks the server
		// up there.
		TestEnv.startZk();
		key = TestEnv.server("GwTest", TestEnv.freePort(), 1);
		ServerGwWrapper.Start(GatewayApp.class, "src/test/resources/gw.properties", "--serverKey=" + key,
				"--spring.main.banner-mode=off");
		// The tests publish messages and add session status listeners through this bean of the
		// server's own Spring context.
		resource = GatewayApp.context.getBean(GwServerResource.class);
		// The client acts as another process, which does not skip this server as its own node.
		Consts.ServerInfo = "";
		client = new GwClientWrapper();
		client.init(key);
		// init can return before the link is up; waiting here keeps the first request from failing
		// with NoOnline, as an offline requestSync does in the last test.
		assertTrue(TestEnv.waitFor(() -> client.getOnlineStatus().isOnline(key)));
	}

	@AfterAll
	static void stop() {
		client.dispose();
	}

	/**
	 * Waits up to 5000 ms and parses the reply text as a JSON object.
	 */
	static JSONObject request(String topic, String content) throws Exception {
		return JSON.parseObject(client.requestSync(key, topic, content, 5000));
	}

	@Test
	void requestReachesTheHandlerNamedByItsTopic() throws Exception {
		assertEquals("{\"a\":1}", request("gw.echo", "{\"a\":1}").getString("echo"));
		// The reply carries the full topic the request was sent on, gw.quote.abc.
		assertEquals("gw.quote.abc", request("gw.quote.abc", "x").getString("topic"));
		// A "*" in the middle covers its segment only.
		assertEquals(1, YmTopicHandlerMapping.compareTopic("gw.*.book", "gw.quote.book"));
		// Changing the last segment from book to tick breaks the match and gives -2.
		assertEquals(-2, YmTopicHandlerMapping.compareTopic("gw.*.book", "gw.quote.tick"));
		// The five-argument form takes a session id first, and the handler's reply shows it as
		// sid.
		assertEquals("u7", JSON.parseObject(client.requestSync("u7", key, "gw.echo", "x", 5000)).getString("sid"));
	}

	@Test
	void blankContentUnknownTopicAndCedaResult() throws Exception {
		// Blank content gives a reply with a snapshot field holding the topic instead of an echo.
		assertEquals("gw.echo", request("gw.echo", "").getString("snapshot"));
		// A topic with no handler gives an error reply whose Code is "1003", not an exception.
		assertEquals("1003", request("gw.none", "x").getString("Code"));
		// This reply is raw text, not JSON: the body, then "=NOP=", then a JSON array of topics.
		assertEquals("{\"v\":1}=NOP=[\"gw.secret\"]", client.requestSync(key, "gw.ceda", "x", 5000));
	}

	@Test
	void requestAsyncWithEitherCallback() throws Exception {
		CompletableFuture<String> text = new CompletableFuture<String>();
		CompletableFuture<byte[]> bytes = new CompletableFuture<byte[]>();
		// The cast picks the overload: IRspCallBack receives the reply as text, PRspCallBack as
		// bytes, which the second assertion decodes.
		client.requestAsync(null, key, "gw.echo", "t1", 5000, (IRspCallBack) text::complete);
		client.requestAsync(null, key, "gw.echo", "t2".getBytes(), 5000, (PRspCallBack) bytes::complete);
		assertEquals("t1", JSON.parseObject(text.get(5, TimeUnit.SECONDS)).getString("echo"));
		assertEquals("t2", JSON.parseObject(new String(bytes.get(5, TimeUnit.SECONDS))).getString("echo"));
	}

	@Test
	void publishReachesSubscribersUntilUnsubscribe() throws Exception {
		GwServerWrapper server = resource.getGwServerWrapper();
		List<String> received = new CopyOnWriteArrayList<String>();
		IMessage<String> listener = (topic, message) -> received.add(topic + "=" + message);
		client.subscribe(key, "gw.tick", listener);
		// subscribe returns before the server has recorded it, so publishing is retried until it
		// reports at least one session reached.
		assertTrue(TestEnv.waitFor(() -> !server.publishMessage("gw.tick", "p1").isEmpty()));
		assertTrue(TestEnv.waitFor(() -> received.contains("gw.tick=p1")));
		client.unSubscribe(key, "gw.tick", listener);
		// Unsubscribing is also not waited for; publishing is retried until it reaches no session.
		assertTrue(TestEnv.waitFor(() -> server.publishMessage("gw.tick", "p2").isEmpty()));
		assertTrue(server.publishMessage("gw.tick", "p3").isEmpty());
		// Gives a push of p3 that was still on its way time to arrive before its absence is
		// checked.
		Thread.sleep(300);
		assertTrue(!received.contains("gw.tick=p3"));
	}

	@Test
	void subscribeWithImageGivesTheSnapshotBeforePushes() throws Exception {
		List<String> received = new CopyOnWriteArrayList<String>();
		IMessage<String> listener = (topic, message) -> received.add(message);
		client.subscribeWithImage(key, "gw.echo", "GwTest", null, listener);
		// Each try publishes again, since a push sent before the subscription is in place reaches
		// no one.
		assertTrue(TestEnv.waitFor(() -> {
			resource.publishMessage("gw.echo", "push");
			return received.contains("push");
		}));
		// The first message is the snapshot, with a snapshot field holding the topic, as for blank
		// content.
		assertEquals("gw.echo", JSON.parseObject(received.get(0)).getString("snapshot"));
		client.unSubscribeWithImage(key, "gw.echo", "GwTest", null, listener);
		assertTrue(TestEnv.waitFor(() -> resource.getGwServerWrapper().publishMessage("gw.echo", "x").isEmpty()));
	}

	@Test
	void sessionStatusReachesItsListeners() throws Exception {
		CompletableFuture<String> status = new CompletableFuture<String>();
		resource.addGWSessionStatus((users, state, all) -> status.complete(users.get(0) + ":" + state + ":" + all));
		// The reply is ignored; the handler passes userNames, status and all on to the listener,
		// giving "u1:2:true".
		client.requestSync(key, "SessionStatus", "{\"userNames\":[\"u1\"],\"status\":2,\"all\":true}", 5000);
		assertEquals("u1:2:true", status.get(5, TimeUnit.SECONDS));
	}

	/**
	 * Starts a further GatewayApp context for the given key without the gw.properties file that
	 * start passes; the caller closes it.
	 */
	static ConfigurableApplicationContext run(String serverKey) {
		return new SpringApplicationBuilder(GatewayApp.class).run("--serverKey=" + serverKey,
				"--spring.main.banner-mode=off");
	}

	@Test
	void clientOfAFixedServerFollowsItDownAndBackUp() throws Exception {
		String fixed = TestEnv.server("GwFixed", TestEnv.freePort(), -1);
		GwClientWrapper fixedClient = new GwClientWrapper();
		// The client is made first, as by a request, and the listener added to it after.
		fixedClient.init(fixed);
		List<String> events = new CopyOnWriteArrayList<String>();
		fixedClient.addClientConnectListener(fixed, new IConnectionListener() {
			@Override
			public void onConnected(String serverKey) {
				events.add("up");
			}

			@Override
			public void onDisconnected(String serverKey) {
				events.add("down");
			}
		});
		// With no server online, requestSync fails with code NoOnline rather than waiting for a
		// reply.
		CodeException offline = assertThrows(CodeException.class, () -> fixedClient.requestSync(fixed, "gw.echo", "x", 1000));
		assertEquals(GwClientWrapper.NoOnline, offline.code());

		ConfigurableApplicationContext server = run(fixed);
		assertTrue(TestEnv.waitFor(() -> fixedClient.getOnlineStatus().isOnline(fixed)));
		// Closing the context takes the server down, which the client must notice by itself.
		server.close();
		assertTrue(TestEnv.waitFor(() -> !fixedClient.getOnlineStatus().isOnline(fixed)));
		server = run(fixed);
		// The list must be exactly up, down, up, so the offline state at init must not have fired
		// down.
		assertTrue(TestEnv.waitFor(() -> events.equals(Arrays.asList("up", "down", "up"))));
		assertEquals("back", JSON.parseObject(fixedClient.requestSync(fixed, "gw.echo", "back", 5000)).getString("echo"));
		server.close();
		fixedClient.dispose();
	}
}
