/*
 * Receives the updated list of live nodes when a watched cluster changes.
 */
package com.app.common.cluster;

import java.util.List;

/**
 * 客户端事件监听器接口
 * */
public interface IClusterClientListener {

	void onClustChange(List<ServerInfo> serverInfos);
}
