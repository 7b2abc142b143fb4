package com.app.common.loadbalance;

import com.gw.common.utils.ConfigUtils;
import com.gw.common.utils.GwClient;
import com.gw.common.utils.IConnectionListener;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 负载均衡管理
 */
public class LoadBalanceManager {
	private ConcurrentHashMap<String, ILoadBalance> chmLoadBalance = new ConcurrentHashMap<>();
	private final Hashtable<String, GwClient> htClients = new Hashtable<String, GwClient>();
	private final OnlineStatus onlineStatus = new OnlineStatus();
	private final Hashtable<String, HashSet<IConnectionListener>> htClientConnectListener = new Hashtable<>();
	/**
	 * A server counts as online only if every node its balancer names is online under its
	 * "SERVER." key.
	 */
	public class OnlineStatus extends com.gw.common.utils.OnlineStatus{
		@Override
		public boolean isOnline(String serverName) {
			ILoadBalance loadBalance = getLoadBalance(serverName);
			String[] nodeNames = loadBalance.getNodeNames(serverName);
			for(String nodeName : nodeNames) {
				if(!super.isOnline("SERVER."+nodeName)) {
					return false;
				}
			}
			return true;
		}
		
	}
	
	public void init() {
		for (Map.Entry<String, ILoadBalance> entry : chmLoadBalance.entrySet()) {
			entry.getValue().init();
		}		
	}
	public OnlineStatus getOnlineStatus() {
		return this.onlineStatus;
	}
	
	/**
	 * Only the first listener for a node key creates that node's client, which gets the set before
	 * it starts. Each listener gives the node a new set, so one that a client is going through is
	 * never changed, and the client is handed the set whether this made it or a request did.
	 */
	public synchronized void addClientConnectListener(String servername, IConnectionListener cedaClientConnectListener) {
		ILoadBalance loadBalance = getLoadBalance(servername);
		String[] nodeNames = loadBalance.getNodeNames(servername);
		for(String nodeName : nodeNames) {
			String nodeServerKey = "SERVER."+nodeName;
			HashSet<IConnectionListener> hashSet = htClientConnectListener.get(nodeServerKey);
			hashSet = hashSet == null ? new HashSet<>() : new HashSet<>(hashSet);
			hashSet.add(cedaClientConnectListener);
			htClientConnectListener.put(nodeServerKey, hashSet);
			getOrCreateClient(nodeServerKey, hashSet).setConnectionListeners(hashSet);
		}		
	}
	
	/**
	 * "*" must be registered, because getLoadBalance falls back to it for unknown or missing
	 * types.
	 */
	public LoadBalanceManager() {
		// 增加负载算法
		this.addLoadBalance(new RouterLoadBalance(this));
		this.addLoadBalance(new NoneLoadBalance(this));
	}
	public void addLoadBalance(ILoadBalance cluster) {
		chmLoadBalance.put(cluster.getLoadBalanceName(), cluster);
	}

	/***
	 * 获取或创建客户端(监听容器)
	 * @param servername 服务名
	 * @param nodeNames 节点名
	 * @return 客户端
	 */
	public GwClient getOrCreateClient(String servername, String... nodeNames) {
		// Double-checked under the htClients lock, so each name gets one client, started once. A
		// name that already has a client ignores the nodeNames passed.
		GwClient cc = htClients.get(servername);
		if (cc == null) { // 未有任何监听
			synchronized (htClients) { // 加入线程同步锁
				cc = htClients.get(servername); // 再读一次，防脏读
				if (cc == null) {
					cc = new GwClient(servername, false, nodeNames);
					cc.setOnlineStatus(onlineStatus);
					htClients.put(servername, cc);
					cc.start();
				}
			}
		}
		return cc;
	}
	
	/***
	 * 获取或创建客户端(监听容器)
	 * @param servername 服务名
	 * @param cedaClientConnectListener 接口
	 * @param nodeNames 节点名
	 * @return 客户端
	 */
	public GwClient getOrCreateClient(String servername, HashSet<IConnectionListener> cedaClientConnectListener, String... nodeNames) {
		// Same as the overload above, but the listener set is handed to the new client before it
		// starts. A client that already exists keeps its own listeners.
		GwClient cc = htClients.get(servername);
		if (cc == null) { // 未有任何监听
			synchronized (htClients) { // 加入线程同步锁
				cc = htClients.get(servername); // 再读一次，防脏读
				if (cc == null) {
					cc = new GwClient(servername, false, nodeNames);
					cc.setConnectionListeners(cedaClientConnectListener);
					cc.setOnlineStatus(onlineStatus);
					htClients.put(servername, cc);
					cc.start();
				}
			}
		}
		return cc;
	}

	/**
	 * Uses the LB type configured for the server. A missing or unregistered type falls back to
	 * "*".
	 */
	public ILoadBalance getLoadBalance(String serverName) {
		return Optional.ofNullable(ConfigUtils.getLBType(serverName))
				.flatMap(k -> Optional.ofNullable(chmLoadBalance.get(k))).orElseGet(() -> chmLoadBalance.get("*"));
	}

	/***
	 * 基于订阅主题和请求获取对应的客户端链接
	 * @param serverName 服务名
	 * @param topic 订阅主题
	 * @param content 请求内容
	 * @return 客户端链接
	 */
	public ClientConnectionResult getClientConnection(String serverName, String topic, byte[] content) {
		ClientConnectionResult cc = null;
		ILoadBalance lb = getLoadBalance(serverName);
		if (lb != null) {
			cc = lb.getClientConnection(serverName, topic, content);
		}
		return cc;
	}
	
	/***
	 * 释放
	 */
	public void dispose(){
		// Exceptions from one client are swallowed so the remaining clients are still disposed.
		for(GwClient item : htClients.values()){
			try {
				item.dispose();
			} catch (Exception e) {}
		}
		htClients.clear();
		for (Map.Entry<String, ILoadBalance> entry : chmLoadBalance.entrySet()) {
			entry.getValue().dispose();
		}
	}

}
