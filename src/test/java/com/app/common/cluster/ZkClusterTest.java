/*
 * Exercises cluster registration against a ZooKeeper server that is started once for the class,
 * with every test using the static client in ZkCluster.zk. The server tests register a node and
 * then check two things: the start events a Recorder collects, and the data written under
 * /MDTService. The client test creates and deletes a node and watches the reported list of nodes
 * change. The type-2 test points ZkCluster.zk at a second session for one node, then closes that
 * session to force a takeover. The Router test writes rules to /loadbalance/router and checks that
 * LoadBalanceManager chooses target clients from a body field or a topic segment.
 */
package com.app.common.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.app.common.TestEnv;
import com.app.common.config.ATSROOTConfig;
import com.app.common.loadbalance.ClientConnectionResult;
import com.app.common.loadbalance.LoadBalanceManager;
import com.app.common.loadbalance.NoneLoadBalance;
import com.app.common.loadbalance.RouterLoadBalance;
import com.app.common.zk.ZookeeperClient;
import com.gw.common.utils.ConfigUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.zookeeper.CreateMode;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ZkCluster and the Router balancer on a real ZooKeeper server.
 */
class ZkClusterTest {
	static String hosts;

	@BeforeAll
	static void startZk() throws Exception {
		hosts = "127.0.0.1:" + TestEnv.startZk();
		// A client is created only when none is set, so an existing ZkCluster.zk is reused rather
		// than replaced.
		if (ZkCluster.zk == null) {
			ZkCluster.zk = new ZookeeperClient(hosts, null, null);
		}
	}

	/**
	 * Records each start and stop as "start:name:port" or "stop:name:port". The list is
	 * copy-on-write because events can be added from another thread while the test polls it
	 * through waitFor.
	 */
	static class Recorder implements IClusterServerListener {
		final List<String> events = new CopyOnWriteArrayList<String>();

		@Override
		public void start(ServerInfo serverInfo) {
			events.add("start:" + serverInfo.getName() + ":" + serverInfo.getPort());
		}

		@Override
		public void stop(ServerInfo serverInfo) {
			events.add("stop:" + serverInfo.getName() + ":" + serverInfo.getPort());
		}
	}

	@Test
	void startServerRegistersTheNodeAndStarts() throws Exception {
		Recorder recorder = new Recorder();
		// The listener is removed as soon as startServer returns, so the assertion below shows
		// that the start event fired before the call came back.
		ClusterManager.addServerListener("ZK", recorder);
		ServerInfo si = ConfigUtils.getServerInfo(TestEnv.server("ZkA", 7001, 1));
		ClusterManager.startServer("ZK", si);
		ClusterManager.removeServerListener("ZK", recorder);

		assertTrue(recorder.events.contains("start:ZkA:7001"));
		// The service node holds "LoadBalance". Its one child, a sequential node, holds the host,
		// the port and Stat:1.
		assertEquals("LoadBalance", ZkCluster.zk.readData("/MDTService/ZkA"));
		List<String> children = ZkCluster.zk.getChildren("/MDTService/ZkA");
		assertEquals("Host:127.0.0.1,Port:7001,Stat:1", ZkCluster.zk.readData("/MDTService/ZkA/" + children.get(0)));
		// The registered server comes back as the only entry, equal to the one started.
		List<ServerInfo> active = ClusterManager.getServerInfo("ZK", si);
		assertEquals(1, active.size());
		assertEquals(si.toString(), active.get(0).toString());
	}

	@Test
	void aNodeWhoseChildIsGoneRegistersAndStartsAgain() throws Exception {
		Recorder recorder = new Recorder();
		// This uses a ZkCluster of its own, not ClusterManager, so the listener sees only this
		// instance.
		ZkCluster cluster = new ZkCluster();
		cluster.addServerListener(recorder);
		cluster.startServer(ConfigUtils.getServerInfo(TestEnv.server("ZkD", 7008, 1)));
		// Deleting the only child of ZkD makes the cluster register again and fire a second start.
		// That leaves exactly one child, as checked below.
		ZkCluster.zk.delete("/MDTService/ZkD/" + ZkCluster.zk.getChildren("/MDTService/ZkD").get(0));
		// The test polls because the second registration happens asynchronously.
		assertTrue(TestEnv.waitFor(() -> recorder.events.size() == 2));
		assertEquals("[start:ZkD:7008, start:ZkD:7008]", recorder.events.toString());
		assertEquals(1, ZkCluster.zk.getChildren("/MDTService/ZkD").size());
	}

	@Test
	void startClientReportsNodesThatComeAndGo() throws Exception {
		ServerInfo si = ConfigUtils.getServerInfo(TestEnv.server("ZkB", 7002, 1));
		List<Integer> sizes = new CopyOnWriteArrayList<Integer>();
		// The callback gets the current node list on each change. Recording only its size lets the
		// test see 1 after the create and 0 after the delete.
		ClusterManager.startClient("ZK", si, infos -> sizes.add(infos.size()));
		// The child is created as a type-1 server creates its own: ephemeral, sequential and in
		// the same data format.
		String node = ZkCluster.zk.create("/MDTService/ZkB/ZkB", "Host:127.0.0.1,Port:7002,Stat:1",
				CreateMode.EPHEMERAL_SEQUENTIAL);
		assertTrue(TestEnv.waitFor(() -> sizes.contains(1)));
		ZkCluster.zk.delete(node);
		// The test requires more than one report, so an empty list reported before the create
		// cannot pass for the delete.
		assertTrue(TestEnv.waitFor(() -> sizes.size() > 1 && sizes.get(sizes.size() - 1) == 0));
	}

	@Test
	void type2StandbyTakesOverWhenTheActiveNodeGoes() throws Exception {
		// With type 2, both servers use the single node /MDTService/ZkC/ZkC, and only the server
		// holding it starts; the other waits.
		ServerInfo first = ConfigUtils.getServerInfo(TestEnv.server("ZkC", 7003, 2));
		ServerInfo second = ConfigUtils.getServerInfo(TestEnv.server("ZkC", 7004, 2));
		Recorder recorder = new Recorder();
		ZkCluster a = new ZkCluster();
		ZkCluster b = new ZkCluster();
		a.addServerListener(recorder);
		b.addServerListener(recorder);
		// The first node has a ZooKeeper session of its own, as it would in its own process.
		ZookeeperClient shared = ZkCluster.zk;
		ZookeeperClient firstSession = new ZookeeperClient(hosts, null, null);
		ZkCluster.zk = firstSession;
		// Node a registers on firstSession, so its node belongs to that session and goes away when
		// the session is closed.
		a.startServer(first);
		// ZkCluster.zk is restored before b starts, so b's waiting is tied to the shared session,
		// which stays open through the close.
		ZkCluster.zk = shared;
		b.startServer(second);
		assertEquals("[start:ZkC:7003]", recorder.events.toString());
		assertEquals("Host:127.0.0.1,Port:7003,Stat:1", shared.readData("/MDTService/ZkC/ZkC"));

		// Closing a's session removes its node. Standby b then takes the node and starts, and the
		// node's data switches to port 7004.
		firstSession.close();
		assertTrue(TestEnv.waitFor(() -> recorder.events.contains("start:ZkC:7004")));
		assertEquals("Host:127.0.0.1,Port:7004,Stat:1", shared.readData("/MDTService/ZkC/ZkC"));
	}

	@Test
	void withRegistrationOffTheServiceStartsWithoutZooKeeper() throws Exception {
		Recorder recorder = new Recorder();
		ZkCluster cluster = new ZkCluster();
		cluster.addServerListener(recorder);
		// Type -1 turns registration off. The listener still gets its start, but no node is
		// created under /MDTService.
		cluster.startServer(ConfigUtils.getServerInfo(TestEnv.server("ZkOff", 7005, -1)));
		assertEquals("[start:ZkOff:7005]", recorder.events.toString());
		assertFalse(ZkCluster.zk.exists("/MDTService/ZkOff"));
	}

	@Test
	void routerSendsByBodyFieldOrTopicSegment() throws Exception {
		TestEnv.server("RtA", 7006, 1);
		TestEnv.server("RtB", 7007, 1);
		// Only RtMain is given the Router type. RtA and RtB keep the default, which is
		// NoneLoadBalance, as asserted below.
		ATSROOTConfig.getATSROOTConfig().setProperty("SERVER.RtMain.LBType", "Router");
		// Each rule sends RtMain traffic to a destination when either the body field "market" or
		// topic segment 1 matches the regex. For example, "quote.SH600000.tick" split on dots
		// gives segment 1 "SH600000", which matches SH.* and so goes to RtA.
		String rules = "[{\"server_name\":\"RtMain\",\"server_name_dest\":\"RtA\",\"request_args_key\":\"market\","
				+ "\"subscribe_args_key\":\"1\",\"args_type\":\"regex\",\"args_value\":\"SH.*\"},"
				+ "{\"server_name\":\"RtMain\",\"server_name_dest\":\"RtB\",\"request_args_key\":\"market\","
				+ "\"subscribe_args_key\":\"1\",\"args_type\":\"regex\",\"args_value\":\"SZ.*\"}]";
		// /loadbalance is created first so that the rules node has a parent.
		ZkCluster.zk.createPersistent("/loadbalance", true);
		ZkCluster.zk.createPersistent("/loadbalance/router", rules);
		// A 200 ms reload period lets the rule changes below be seen quickly. The finally block
		// puts back 10 s.
		RouterLoadBalance.period = 200;
		LoadBalanceManager lbm = new LoadBalanceManager();
		try {
			lbm.init();
			assertTrue(lbm.getLoadBalance("SERVER.RtMain") instanceof RouterLoadBalance);
			assertTrue(lbm.getLoadBalance("SERVER.RtA") instanceof NoneLoadBalance);

			ClientConnectionResult request = lbm.getClientConnection("SERVER.RtMain", "quote.req",
					"{\"market\":\"SZ001\"}".getBytes());
			assertSame(lbm.getOrCreateClient("SERVER.RtB"), request.gwClient);
			ClientConnectionResult subscription = lbm.getClientConnection("SERVER.RtMain", "quote.SH600000.tick", null);
			assertSame(lbm.getOrCreateClient("SERVER.RtA"), subscription.gwClient);
			// "HK1" matches neither rule, so there is no connection.
			assertNull(lbm.getClientConnection("SERVER.RtMain", "quote.req", "{\"market\":\"HK1\"}".getBytes()));

			// A load that fails leaves the routes, and later loads still come.
			ZkCluster.zk.writeData("/loadbalance/router", "[{");
			// The wait covers more than two reload periods, so the broken JSON is read before the
			// good rules are written.
			Thread.sleep(500);
			// Swapping SZ.* for HK.* makes "HK1" routable once the reload picks it up.
			ZkCluster.zk.writeData("/loadbalance/router", rules.replace("SZ.*", "HK.*"));
			assertTrue(TestEnv.waitFor(() -> lbm.getClientConnection("SERVER.RtMain", "quote.req",
					"{\"market\":\"HK1\"}".getBytes()) != null));
		} finally {
			// The static period is restored and the manager disposed, so later tests do not run
			// with fast reloads or leftover rules.
			RouterLoadBalance.period = 10L * 1000;
			lbm.dispose();
			ZkCluster.zk.delete("/loadbalance/router");
		}
	}
}
