/*
 * Contract for a cluster backend: a name used as its registry key, server listener registration,
 * starting this node, watching other nodes and listing known nodes.
 */
package com.app.common.cluster;

import java.util.List;

public interface ICluster {

	public String getClusterName();

	void removeServerListener(IClusterServerListener clusterListener);

	void addServerListener(IClusterServerListener clusterListener);

	void startServer(ServerInfo serverInfo) throws Exception;

	/**
	 * 监听其他服务节点的变化
	 * */
	void startClient(ServerInfo serverInfo, IClusterClientListener clusterListener) throws Exception;

	/**
	 * 获取所有的服务节点信息
	 * */
	List<ServerInfo> getServerInfo(ServerInfo serverInfo) throws Exception;

}
