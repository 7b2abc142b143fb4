/*
 * Routes client-side subscribe, unsubscribe and request calls to gateway connections chosen by a
 * LoadBalanceManager that each wrapper creates for itself. Every operation first asks
 * getClientConnection(serverKey, topic, content) for a ClientConnectionResult. Subscription calls
 * pass null content and act on every client/connection pair the result lists, or on its single
 * pair when that list is empty. Request calls use only the single pair and throw CodeException
 * when it has no connection. String-content overloads convert to bytes and delegate to the byte[]
 * overloads, while init and dispose forward lifecycle calls to the manager.
 */
package com.gw.common.utils;

import com.app.common.exception.CodeException;
import com.app.common.loadbalance.ClientConnectionResult;
import com.app.common.loadbalance.LoadBalanceManager;
import com.gateway.connector.tcp.client.IMessage;
import com.gateway.connector.tcp.client.IRspCallBack;
import com.gateway.connector.tcp.client.PRspCallBack;

import java.util.ArrayList;
import java.util.List;

public class GwClientWrapper {
	/**
	 * Created with the wrapper and never reassigned; getLoadBalanceManager returns this same
	 * instance that all routing goes through.
	 */
	private final LoadBalanceManager loadBalanceManager = new LoadBalanceManager();

	public LoadBalanceManager getLoadBalanceManager() {
		return loadBalanceManager;
	}

	public OnlineStatus getOnlineStatus() {
		return loadBalanceManager.getOnlineStatus();
	}

	/**
	 * Error code and message suffix for the CodeException that request methods throw when no
	 * connection is available; for serverKey "quote" the message reads "quote is not Online".
	 */
	public static int NoOnline = 1015;
	public static String NoOnlineMsg = " is not Online";

	/**
	 * 添加连接事件监听器
	 *
	 * @param serverKey                 服务标识
	 * @param cedaClientConnectListener 监听器
	 */
	public void addClientConnectListener(String serverKey,
										 IConnectionListener cedaClientConnectListener) {
		loadBalanceManager.addClientConnectListener(serverKey, cedaClientConnectListener);
	}


	public void init() {
		loadBalanceManager.init();
	}

	/**
	 * Asks the manager to find or create the client for serverKey with the given server names; the
	 * returned client is not kept, so the call is made only for the manager's side effects.
	 */
	public void init(String serverKey, String... serverName) {
		getOrCreateClient(serverKey, serverName);
	}

	/**
	 * 订阅单个主题。
	 *
	 * @param topic 主题
	 */
	public void subscribe(String serverKey, String topic, IMessage<String> messageListener) {
		// Subscriptions route with null content, while request methods pass their payload to this
		// lookup.
		ClientConnectionResult result = loadBalanceManager.getClientConnection(serverKey, topic, null);
		// A non-empty gwClientList fans the call out to each client, pairing gwClientList and
		// clientConnectionList by index, so the connection list must be at least as long;
		// otherwise the single gwClient and clientConnection are used.
		if (result.gwClientList.size() > 0) {
			for (int i = 0; i < result.gwClientList.size(); i++) {
				GwClient cc = result.gwClientList.get(i);
				GwClient.ClientConnection con = result.clientConnectionList.get(i);
				cc.subscribe(con, topic, messageListener);
			}
		} else {
			GwClient cc = result.gwClient;
			GwClient.ClientConnection con = result.clientConnection;
			cc.subscribe(con, topic, messageListener);
		}
	}


	/**
	 * 取消订阅。
	 */
	public void unSubscribe(String serverKey, String topic, IMessage<String> messageListener) throws Exception {
		ClientConnectionResult result = loadBalanceManager.getClientConnection(serverKey, topic, null);
		// Uses the same lookup and fan-out as subscribe, so the listener is removed from the
		// clients it was added to as long as the manager returns the same result for this
		// serverKey and topic.
		if (result.gwClientList.size() > 0) {
			for (int i = 0; i < result.gwClientList.size(); i++) {
				GwClient cc = result.gwClientList.get(i);
				GwClient.ClientConnection con = result.clientConnectionList.get(i);
				cc.unSubscribe(con, topic, messageListener);
			}
		} else {
			GwClient cc = result.gwClient;
			GwClient.ClientConnection con = result.clientConnection;
			cc.unSubscribe(con, topic, messageListener);
		}
	}

	/**
	 * 订阅单个主题并获取快照。
	 *
	 * @param topic 主题
	 * @param sid   会话编号
	 */
	public void subscribeWithImage(String serverKey, String topic, String svrID, String sid, IMessage<String> messageListener) {
		// Wraps the single topic in a one-element list so that the list overload does the routing
		// and the snapshot subscription.
		ArrayList<String> list = new ArrayList<String>();
		list.add(topic);
		subscribeWithImage(serverKey, list, svrID, sid, messageListener);
	}

	/**
	 * 订阅多个主题并获取快照。
	 *
	 * @param list 主题列表
	 * @param sid  会话编号
	 */
	public void subscribeWithImage(String serverKey, List<String> list, String svrID, String sid, IMessage<String> messageListener) {
		// Only the first topic selects the clients, so every topic in the list goes to the clients
		// chosen for list.get(0); an empty list throws IndexOutOfBoundsException here.
		ClientConnectionResult result = loadBalanceManager.getClientConnection(serverKey, list.get(0), null);
		if (result.gwClientList.size() > 0) {
			for (int i = 0; i < result.gwClientList.size(); i++) {
				GwClient cc = result.gwClientList.get(i);
				GwClient.ClientConnection con = result.clientConnectionList.get(i);
				cc.subscribeWithImage(con, list, svrID, sid, messageListener);
			}
		} else {
			GwClient cc = result.gwClient;
			GwClient.ClientConnection con = result.clientConnection;
			cc.subscribeWithImage(con, list, svrID, sid, messageListener);
		}
	}

	/**
	 * 取消快照订阅
	 */
	public void unSubscribeWithImage(String serverKey, String topic, String svrID, String sid, IMessage<String> messageListener) throws Exception {
		ArrayList<String> list = new ArrayList<String>();
		list.add(topic);
		unSubscribeWithImage(serverKey, list, svrID, sid, messageListener);
	}

	/**
	 * 取消快照订阅
	 */
	public void unSubscribeWithImage(String serverKey, List<String> list, String svrID, String sid, IMessage<String> messageListener) throws Exception {
		// As in subscribeWithImage, only the first topic selects the clients, and the list must
		// not be empty.
		ClientConnectionResult result = loadBalanceManager.getClientConnection(serverKey, list.get(0), null);
		if (result.gwClientList.size() > 0) {
			for (int i = 0; i < result.gwClientList.size(); i++) {
				GwClient cc = result.gwClientList.get(i);
				GwClient.ClientConnection con = result.clientConnectionList.get(i);
				cc.unSubscribeWithImage(con, list, svrID, sid, messageListener);
			}
		} else {
			GwClient cc = result.gwClient;
			GwClient.ClientConnection con = result.clientConnection;
			cc.unSubscribeWithImage(con, list, svrID, sid, messageListener);
		}
	}


	private GwClient getOrCreateClient(String serverKey, String... serverName) {
		return loadBalanceManager.getOrCreateClient(serverKey, serverName);
	}

	/**
	 * 异步请求
	 *
	 * @param sid        用户标识
	 * @param topic      主题
	 * @param content    请求消息内容
	 * @param rspCallBack 回调消息接收
	 * @throws Exception 异常
	 */
	public void requestAsync(String sid, String serverKey, String topic,
							 String content, long waitTime, IRspCallBack rspCallBack)
			throws Exception {
		// String.getBytes() encodes with the platform default charset before delegating.
		requestAsync(sid, serverKey, topic, content.getBytes(), waitTime, rspCallBack);

	}

	/**
	 * 异步请求
	 *
	 * @param sid        用户标识
	 * @param topic      主题
	 * @param content    请求消息内容
	 * @throws Exception 异常
	 */
	public void requestAsync(String sid, String serverKey, String topic,
							 byte[] content, long waitTime, IRspCallBack rspCallBack)
			throws Exception {
		// Requests pass their payload to the lookup and use only the single
		// gwClient/clientConnection, never the list.
		ClientConnectionResult result = loadBalanceManager.getClientConnection(serverKey, topic, content);
		GwClient cc = result.gwClient;
		GwClient.ClientConnection con = result.clientConnection;
		// A null connection means nothing is available for serverKey, so the call fails with
		// NoOnline instead of sending.
		if (con == null)
			throw new CodeException(NoOnline, serverKey + NoOnlineMsg);
		cc.requestAsync(con, sid, serverKey, topic, content, waitTime, rspCallBack);
	}

	/**
	 * 异步请求。protobuf专用
	 */
	public void requestAsync(String sid, String serverKey,
							 String topic, byte[] content, long waitTime, PRspCallBack rspCallBack)
			throws Exception {
		// Uses the same routing and offline check as the IRspCallBack overload; only the callback
		// type handed to GwClient differs.
		ClientConnectionResult result = loadBalanceManager.getClientConnection(serverKey, topic, content);
		GwClient cc = result.gwClient;
		GwClient.ClientConnection con = result.clientConnection;
		if (con == null)
			throw new CodeException(NoOnline, serverKey + NoOnlineMsg);
		cc.requestAsync(con, sid, serverKey, topic, content, waitTime, rspCallBack);
	}

	/**
	 * 同步请求。
	 */
	public String requestSync(String serverKey, String topic,
							  String content, long waitTime) throws Exception {
		return requestSync(serverKey, topic, content.getBytes(), waitTime);
	}

	/**
	 * 同步请求。
	 */
	public String requestSync(String serverKey, String topic,
							  byte[] content, long waitTime) throws Exception {
		// Passing String.class tells GwClient.requestSync to return the reply as a String.
		ClientConnectionResult result = loadBalanceManager.getClientConnection(serverKey, topic, content);
		GwClient cc = result.gwClient;
		GwClient.ClientConnection con = result.clientConnection;
		if (con == null)
			throw new CodeException(NoOnline, serverKey + NoOnlineMsg);
		return cc.requestSync(con, serverKey, topic, content, String.class, waitTime);
	}

	/**
	 * 同步请求。
	 */
	public String requestSync(String sid, String serverKey,
							  String topic, String content, long waitTime) throws Exception {
		return requestSync(sid, serverKey, topic, content.getBytes(), waitTime);
	}

	/**
	 * 同步请求。
	 */
	public String requestSync(String sid, String serverKey,
							  String topic, byte[] content, long waitTime) throws Exception {
		// Works like the overload without sid, but forwards sid to GwClient.requestSync.
		ClientConnectionResult result = loadBalanceManager.getClientConnection(serverKey, topic, content);
		GwClient cc = result.gwClient;
		GwClient.ClientConnection con = result.clientConnection;
		if (con == null)
			throw new CodeException(NoOnline, serverKey + NoOnlineMsg);
		return cc.requestSync(con, sid, serverKey, topic, content, String.class, waitTime);
	}


	/**
	 * Delegates shutdown to the manager, which is the wrapper's only resource.
	 */
	public void dispose() {
		loadBalanceManager.dispose();
	}
}
