/*
 * Subclasses call start, stop and onClustChange to pass a node event to every registered listener.
 * Server listeners sit in a copy-on-write list, so they can be added or removed while a
 * notification loop is running without disturbing that loop.
 */
package com.app.common.cluster;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCluster implements ICluster {
	Logger logger = LoggerFactory.getLogger(getClass());
	// 服务器事件监听器架构
	private CopyOnWriteArrayList<IClusterServerListener> serverListeners = new CopyOnWriteArrayList<IClusterServerListener>();

	// 客户端事件监听器架构
	private CopyOnWriteArrayList<IClusterClientListener> clientListeners = new CopyOnWriteArrayList<IClusterClientListener>();

	@Override
	public void removeServerListener(IClusterServerListener clusterListener) {
		serverListeners.remove(clusterListener);
	}

	@Override
	public void addServerListener(IClusterServerListener clusterListener) {
		serverListeners.add(clusterListener);
	}

	protected void start(ServerInfo serverInfo) {
		// Each listener has its own try, so a listener that throws is logged and the remaining
		// listeners still get the event.
		for (IClusterServerListener iClusterListener : serverListeners) {
			try {
				iClusterListener.start(serverInfo);
			} catch (Exception e) {
				logger.error("start error", e);
			}
		}
	}

	protected void stop(ServerInfo serverInfo) {
		for (IClusterServerListener iClusterListener : serverListeners) {
			try {
				iClusterListener.stop(serverInfo);
			} catch (Exception e) {
				logger.error("stop error", e);
			}
		}
	}

	@Override
	public void startClient(ServerInfo serverInfo, IClusterClientListener clusterListener) {
	}

	@Override
	public List<ServerInfo> getServerInfo(ServerInfo serverInfo) {
		return null;
	}

	protected void onClustChange(List<ServerInfo> serverInfos) {
		// Unlike start and stop, nothing is caught here, so a listener that throws skips every
		// listener after it.
		for (IClusterClientListener iClusterListener : clientListeners) {
			iClusterListener.onClustChange(serverInfos);
		}
	}

}
