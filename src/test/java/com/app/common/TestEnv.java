/*
 * Starts an in-process ZooKeeper once and records it in the loaded config as REGISTER.testzk;
 * server adds SERVER entries that list it as their register server. freePort and waitFor give
 * tests ports and a polling wait.
 */
package com.app.common;

import com.app.common.config.ATSROOTConfig;
import com.app.common.config.PropertiesHelper;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * One ZooKeeper server inside the test JVM, shared by every test (ZkCluster keeps one client), and
 * server entries added to the config that ATSROOTConfig loaded.
 */
public class TestEnv {
	private static int zkPort;

	public static synchronized int startZk() throws Exception {
		// zkPort 0 means not started; being synchronized, later calls return the same port.
		if (zkPort == 0) {
			File dir = Files.createTempDirectory("zk").toFile();
			// Port 0 lets the system pick a free port; 100 caps the client connections.
			ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
			// One temp dir holds both snapshots and logs; 2000 is the tick time in ms.
			factory.startup(new ZooKeeperServer(dir, dir, 2000));
			zkPort = factory.getLocalPort();
			ATSROOTConfig.getATSROOTConfig().setProperty("REGISTER.testzk.Host", "127.0.0.1:" + zkPort);
		}
		return zkPort;
	}

	/** Adds SERVER.name on 127.0.0.1:port, registered on the test ZooKeeper when type >= 0. */
	public static String server(String name, int port, int type) {
		PropertiesHelper c = ATSROOTConfig.getATSROOTConfig();
		String key = "SERVER." + name;
		c.setProperty(key + ".Name", name);
		c.setProperty(key + ".Host", "127.0.0.1:" + port);
		c.setProperty(key + ".ServiceName", name);
		c.setProperty(key + ".RegisterEnable", type >= 0 ? "1" : "0");
		c.setProperty(key + ".RegisterServerList", "REGISTER.testzk");
		// A negative type means not registered and is written as type 0.
		c.setProperty(key + ".RegType", Math.max(type, 0) + "");
		c.setProperty(key + ".LBFactor", "1");
		return key;
	}

	public static int freePort() throws Exception {
		// The socket is closed on return, so the port is only likely to stay free.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 100 ms for at most 300 rounds, about 30 s, then returns the condition's
		// final value rather than throwing.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}
}
