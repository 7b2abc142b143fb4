/*
 * Told when this node becomes active (start) or inactive (stop).
 */
package com.app.common.cluster;

/**
 * 服务器事件监听器接口
 * */
public interface IClusterServerListener {

	void start(ServerInfo serverInfo);

	void stop(ServerInfo serverInfo);

}
