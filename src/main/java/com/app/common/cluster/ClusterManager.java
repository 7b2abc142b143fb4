/*
 * Static registry that stores cluster backends under the name each returns from getClusterName and
 * forwards listener, start and query calls to the named backend. The static block registers the
 * ZooKeeper and database backends the first time the class is used.
 */
package com.app.common.cluster;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ClusterManager {
	private static ConcurrentHashMap<String, ICluster> chm = new ConcurrentHashMap<>();
	static {
		addCluster(new ZkCluster());
		addCluster(new DbCluster());
	}

	public static void addCluster(ICluster cluster) {
		// A backend reporting a name already in the map replaces the earlier one.
		chm.put(cluster.getClusterName(), cluster);
	}

	public static void removeServerListener(String clusterName, IClusterServerListener clusterListener) {
		// An unknown name is silently ignored here, while every other forwarding method throws for
		// it.
		ICluster c = chm.get(clusterName);
		if (c != null) {
			c.removeServerListener(clusterListener);
		}
	}

	public static void addServerListener(String clusterName, IClusterServerListener clusterListener) throws Exception {
		ICluster c = chm.get(clusterName);
		if (c != null) {
			c.addServerListener(clusterListener);
		} else
			throw new Exception(clusterName + " is not exist.");
	}

	public static void startServer(String clusterName, ServerInfo serverInfo) throws Exception {
		ICluster c = chm.get(clusterName);
		if (c != null) {
			c.startServer(serverInfo);
		} else
			throw new Exception(clusterName + " is not exist.");
	}

	public static void startClient(String clusterName, ServerInfo serverInfo,
			IClusterClientListener clusterListener) throws Exception {
		ICluster c = chm.get(clusterName);
		if (c != null) {

			c.startClient(serverInfo, clusterListener);
		} else
			throw new Exception(clusterName + " is not exist.");
	}

	public static List<ServerInfo> getServerInfo(String clusterName, ServerInfo serverInfo) throws Exception {
		ICluster c = chm.get(clusterName);
		if (c != null) {
			return c.getServerInfo(serverInfo);
		} else
			throw new Exception(clusterName + " is not exist.");
	}
}
