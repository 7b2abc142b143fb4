/*
 * Keeps a pool of logged-in gateway connections, one per server, keyed by the server's string
 * form. start resolves the configured server, either through the cluster registry or as one fixed
 * entry. zkServerInfo turns each server list into a work set plus a queue of servers still lacking
 * a connection. A background thread drains that queue, logs in, replays the recorded
 * subscriptions, publishes the connection and notifies listeners. Subscriptions are recorded so
 * later connections can replay them, requests go through a connection the caller picks, and
 * dispose sets the flag that ends the thread.
 */
package com.gw.common.utils;

import com.app.common.cluster.ClusterManager;
import com.app.common.cluster.IClusterClientListener;
import com.app.common.cluster.ServerInfo;
import com.gateway.connector.tcp.client.GateWayApi;
import com.gateway.connector.tcp.client.IEventListener;
import com.gateway.connector.tcp.client.IMessage;
import com.gateway.connector.tcp.client.IRspCallBack;
import com.gateway.connector.tcp.client.PRspCallBack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GwClient {

    /**
     * Told serverKey on each connect and disconnect; stays null until set, and null skips it.
     */
    private OnlineStatus onlineStatus;
    /**
     * Each listener gets serverKey, the same value for every server, on connect and disconnect;
     * null skips notification.
     */
    private HashSet<IConnectionListener> connectionListeners;
    /**
     * Each listener gets the individual server's string form instead of serverKey, so it can tell
     * servers apart.
     */
    private HashSet<IConnectionListener> clusterConnectionListeners;

    /**
     * The first name given to the constructor, or Consts.ServerName; every connection is built and
     * logs in with it.
     */
    private String serverName = "";
    /**
     * Key for ConfigUtils.getServerInfo and the id reported to onlineStatus and
     * connectionListeners.
     */
    private String serverKey;
    /**
     * Set by dispose; it ends the connect loop and stops registry callbacks and close events from
     * queuing more work.
     */
    private boolean isDisposed;
    /**
     * String forms of the servers the latest list says to connect to; the connect thread checks it
     * before and again after logging in.
     */
    private final Set<String> workSet = ConcurrentHashMap.newKeySet();
    /**
     * Published, logged-in connections keyed by ServerInfo.toString(); the map object also serves
     * as the lock for every change to the server list.
     */
    private final ConcurrentHashMap<String, ClientConnection> htConnection = new ConcurrentHashMap<String, ClientConnection>();
    private static Logger logger = LoggerFactory.getLogger(GwClient.class);
    /**
     * Plain subscriptions per topic, kept so each new connection can resubscribe them; the set
     * ignores a listener added twice.
     */
    private final ConcurrentHashMap<String, CopyOnWriteArraySet<IMessage<String>>> topicListenerMapping = new ConcurrentHashMap<String, CopyOnWriteArraySet<IMessage<String>>>();
    /**
     * Each entry is {topic list, svrID, sid, listener}, cast back by position when matched or
     * replayed.
     */
    private final ArrayList<Object[]> subWithImageList = new ArrayList<Object[]>();
    /**
     * Queue of servers waiting for a connection, drained from the front by the connect thread;
     * registry callbacks, close events and disposal add to it from other threads, hence the
     * synchronized list.
     */
    private final List<ServerInfo> serverInfos = Collections.synchronizedList(new ArrayList<ServerInfo>());

    Thread t;
    /**
     * Round-robin cursor for getClientConnection, always below the map size after each pick.
     */
    private int index = 0;
    /**
     * Cluster name passed to every ClusterManager call.
     */
    String clusterName = "ZK";

    /**
     * Increments before taking the modulo, so with three connections the picks run 1, 2, 0, 1 and
     * so on. The array follows the map's current iteration order, so if connections change between
     * calls the same index can land on a different server. Returns null when nothing is connected.
     */
    public synchronized ClientConnection getClientConnection() {
        ClientConnection cc = null;
        if (htConnection.size() > 0) {
            int size = htConnection.size();
            index++;
            index %= size;
            cc = (ClientConnection) htConnection.values().toArray()[index];
        }
        return cc;
    }

    /**
     * Looks up by ServerInfo.toString(); null when that server has no published connection.
     */
    public synchronized ClientConnection getClientConnection(String serverInfo) {
        ClientConnection cc = null;
        if (htConnection.size() > 0) {
            cc = htConnection.get(serverInfo);
        }
        return cc;
    }

    /**
     * Only the first of serverNames is used, and start runs at once.
     */
    public GwClient(String serverKey, String... serverNames) {
        if (serverNames != null && serverNames.length > 0) {
            this.serverName = serverNames[0];
        } else {
            serverName = Consts.ServerName;
        }
        this.serverKey = serverKey;
        start();
    }

    /**
     * When isStart is false nothing connects until the caller invokes start.
     */
    public GwClient(String serverKey, boolean isStart, String... serverNames) {
        if (serverNames != null && serverNames.length > 0) {
            this.serverName = serverNames[0];
        } else {
            serverName = Consts.ServerName;
        }
        this.serverKey = serverKey;
        if (isStart) {
            start();
        }
    }

    public void start() {
        // new ClientConnection
        t = new Thread(new Runnable() {

            @Override
            public void run() {
                // Polls every 500 ms; each queued server then waits another second before its
                // connect attempt.
                while (!isDisposed) {
                    try {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                        }
                        while (serverInfos.size() > 0) {
                            // Takes the oldest entry first.
                            ServerInfo serviceInfo = serverInfos.remove(0);
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                            }
                            // Skips servers the latest list no longer wants and servers already
                            // connected, which also drops duplicate queue entries once one of them
                            // has connected.
                            if (workSet.contains(serviceInfo.toString()) && !htConnection.containsKey(serviceInfo.toString())) {
                                String userName = serverName;
                                ClientConnection cc = new ClientConnection(serviceInfo, userName);
                                try {
                                    logger.info("GwClient connecting to {}", serviceInfo.toString());
                                    cc.connect(serviceInfo.getHost(), serviceInfo.getPort(), userName, userName, false, 1);
                                    if (cc.isLogin()) {
                                        // The list may have changed while logging in, so the
                                        // server is checked again before the connection is used.
                                        if (workSet.contains(serviceInfo.toString())) {
                                            // Subscriptions are replayed before the connection is
                                            // put in the map and before listeners hear of it, so a
                                            // connection handed out by getClientConnection already
                                            // carries the recorded topics.
                                            cc.subscribeExistTopics();
                                            addConnection(serviceInfo.toString(), cc);
                                            cc.notifyConnect(serviceInfo);
                                            logger.info("GwClient connected to {} ", serviceInfo.toString());
                                        } else {
                                            // For a registered server this dispose also rereads
                                            // the registry and resyncs the work set.
                                            cc.dispose();
                                            logger.info("dispose GwClient of: {}", serviceInfo.toString());
                                        }
                                    } else {
                                        // Disposing a registered server's connection queues it
                                        // again when the registry still lists it.
                                        cc.dispose();
                                        if (!serviceInfo.isRegisterEnable()) serverInfos.add(serviceInfo);
                                        Thread.sleep(500);
                                    }
                                } catch (Exception e) {
                                    // A thrown connect is handled like a failed login: the
                                    // connection is disposed, unregistered servers are queued
                                    // again, and after 500 ms the loop moves to the next queued
                                    // server.
                                    cc.dispose();
                                    if (!serviceInfo.isRegisterEnable()) serverInfos.add(serviceInfo);
                                    logger.warn("GwClient connect to " + serviceInfo.toString(), e);
                                    try {
                                        Thread.sleep(500);
                                    } catch (Exception e1) {
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Catches anything escaping the inner loop so the thread keeps running
                        // until isDisposed is set.
                        logger.warn("GwClient connection thread", e);
                    }
                }
                logger.info("GwClient dispose: {}", serverKey);
            }
        });
        t.start();

        logger.info("GwClient zkClient: {}", serverKey);
        try {
            // A null result leaves the thread idling with an empty queue, so this client never
            // connects.
            ServerInfo serverInfo = ConfigUtils.getServerInfo(this.serverKey);
            if (serverInfo != null) {
                IClusterClientListener clusterListener = new IClusterClientListener() {

                    @Override
                    public void onClustChange(List<ServerInfo> serverInfos) {
                        synchronized (htConnection) {
                            // A disposed client connects to nothing more.
                            if (isDisposed) return;
                            try {
                                logger.info("{} onClustChange ", serverInfo.getName());
                                serverInfos = ClusterManager.getServerInfo(clusterName, serverInfo);
                                zkServerInfo(serverInfos);
                            } catch (Exception e) {
                                logger.error("", e);
                            }
                        }
                    }
                };

                List<ServerInfo> serverInfos = null;
                // A registered server starts the cluster client with the listener above and reads
                // the current list; otherwise the configured server alone forms the list, with its
                // seqName set to its name.
                if (serverInfo.isRegisterEnable()) {
                    ClusterManager.startClient(clusterName, serverInfo, clusterListener);
                    serverInfos = ClusterManager.getServerInfo(clusterName, serverInfo);
                } else {
                    serverInfos = new ArrayList<ServerInfo>();
                    serverInfo.setSeqName(serverInfo.getName());
                    serverInfos.add(serverInfo);
                }
                // Queues the initial servers for the connect thread.
                zkServerInfo(serverInfos);
            } else {
                logger.warn("{} getServerInfo is null,so can't start Client", serverKey);
            }
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    /**
     * Rebuilds the work set from the new list, disposes connections to servers no longer listed,
     * and queues listed servers that have no connection yet. It holds the connection map's lock,
     * which every caller that holds a lock took first.
     */
    private void zkServerInfo(List<ServerInfo> serverInfos) {
        synchronized (htConnection) {
            // A null list changes nothing, so the current work set and connections stay as they
            // are.
            if (serverInfos != null) {
                for (ServerInfo si : serverInfos) {
                    logger.info("zkServerInfo:{}", si);
                }
                // Clearing and then refilling means an empty list empties the work set and
                // disposes every connection. Example: list {A,B} with connections {A,C} disposes C
                // and queues B.
                workSet.clear();
                for (ServerInfo item : serverInfos) {
                    workSet.add(item.toString());
                }

                // The key-set iterator of a ConcurrentHashMap tolerates removals made during the
                // loop, such as a registered connection's dispose removing its own entry and
                // re-entering this method.
                for (String item : htConnection.keySet()) {
                    if (!workSet.contains(item)) {
                        htConnection.get(item).dispose();
                    }
                }

                // Servers already queued can be queued again here; the connect thread discards the
                // extra entries once one of them has connected.
                for (ServerInfo item : serverInfos) {
                    if (!htConnection.containsKey(item.toString())) {
                        this.serverInfos.add(item);
                        logger.info("new ClientConnection: " + item.toString());
                    }
                }
            }
        }
    }

    public OnlineStatus getOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(OnlineStatus onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    public HashSet<IConnectionListener> getConnectionListeners() {
        return connectionListeners;
    }

    public void setConnectionListeners(HashSet<IConnectionListener> connectionListeners) {
        this.connectionListeners = connectionListeners;
    }

    public HashSet<IConnectionListener> getClusterConnectionListeners() {
        return clusterConnectionListeners;
    }

    public void setClusterConnectionListeners(HashSet<IConnectionListener> clusterConnectionListeners) {
        this.clusterConnectionListeners = clusterConnectionListeners;
    }

    /**
     * 订阅无image
     * 
     * @param topic
     * @param messageListener
     */
    public void subscribe(ClientConnection item, String topic, IMessage<String> messageListener) {
        // The listener is recorded even when item is null, so a connection made later still
        // replays it.
        synchronized (topicListenerMapping) {
            CopyOnWriteArraySet<IMessage<String>> list = topicListenerMapping.get(topic);
            if (list == null) {
                list = new CopyOnWriteArraySet<IMessage<String>>();
                topicListenerMapping.put(topic, list);
            }
            list.add(messageListener);
        }
        // Only the given connection subscribes now; failures are logged, not thrown, and the
        // record stays in place.
        if (item != null) {
            try {
                item.subscribe(topic, messageListener, String.class);
            } catch (Exception e) {
                logger.error("subscribe error.", e);
            }
        }
    }

    /**
     * 取消订阅无image
     * 
     * @param topic
     * @param messageListener
     * @throws Exception
     */
    public void unSubscribe(ClientConnection item, String topic, IMessage<String> messageListener) throws Exception {
        // An emptied listener set stays in the map under its topic; replaying it does nothing.
        synchronized (topicListenerMapping) {
            CopyOnWriteArraySet<IMessage<String>> list = topicListenerMapping.get(topic);
            if (list != null) {
                list.remove(messageListener);
            }
        }
        // Unlike subscribe, an exception from the connection reaches the caller, after the record
        // is already removed.
        if (item != null) {
            item.unSubscribe(topic, messageListener, String.class);
        }
    }

    /**
     * 订阅有image
     * 
     * @param item
     * @param list
     * @param svrID
     * @param sid
     * @param messageListener
     */
    public void subscribeWithImage(ClientConnection item, List<String> list, String svrID, String sid, IMessage<String> messageListener) {

        // Every call appends a new entry, even one identical to an earlier call, and
        // unSubscribeWithImage removes one entry per call.
        synchronized (subWithImageList) {
            subWithImageList.add(new Object[] { list, svrID, sid, messageListener });
        }
        if (item != null) {
            // Each topic is tried on its own, so one failure is logged and the rest still
            // subscribe.
            for (String topic : list) {
                try {
                    boolean result = item.subscribe(svrID, topic, messageListener, String.class);
                    logger.info("subscribe:{},{}={}", svrID, topic, result);
                } catch (Exception ex) {
                    logger.error("subscribe {}", topic, ex);
                }
            }
        }
    }

    /**
     * 取消订阅有image
     * 
     * @param item
     * @param list
     * @param svrID
     * @param sid
     * @param messageListener
     */
    public void unSubscribeWithImage(ClientConnection item, List<String> list, String svrID, String sid, IMessage<String> messageListener) throws Exception {
        synchronized (subWithImageList) {
            int size = subWithImageList.size();
            for (int i = 0; i < size; i++) {
                Object[] old = subWithImageList.get(i);
                List<String> old0List = (List<String>) old[0];
                String oldSvrID = (String) old[1];
                String oldSid = (String) old[2];
                IMessage<String> oldListener = (IMessage<String>) old[3];

                // Topic lists match by their string form, so the order matters: [a, b] matches [a,
                // b] but not [b, a]. A null list throws here.
                boolean topicSame = list.toString().equals(old0List.toString());
                // svrID and sid match by equals, with null matching only null; the listener must
                // be the same object.
                boolean svrIDSame = (oldSvrID == null && svrID == null) || (oldSvrID != null && oldSvrID.equals(svrID));
                boolean sidSame = (oldSid == null && sid == null) || (oldSid != null && oldSid.equals(sid));
                boolean listenerSame = (oldListener == null && messageListener == null) || (oldListener != null && oldListener == messageListener);

                // Only the first matching entry is removed; the break also keeps the loop from
                // running past the shortened list.
                if (topicSame && svrIDSame && sidSame && listenerSame) {
                    subWithImageList.remove(i);
                    logger.debug("unSubscribeWithImage remove : {},{},{}", list, svrID, sid);
                    break;
                }
            }
        }

        // Each topic is unsubscribed in the plain form without svrID, and a failure stops the loop
        // and reaches the caller.
        if (item != null) {
            for (String topic : list) {
                item.unSubscribe(topic, messageListener, String.class);
            }
        }

    }

    public <T> T requestSync(ClientConnection item, String serverName, String method, byte[] content, Class<T> clazz, long... waitTime) throws Exception {
        // A null connection yields null, which a caller cannot tell apart from a null response.
        if (item == null) {
            logger.info("requestSync: {} no ClientConnection!", serverName);
            return null;
        }
        return item.requestSync(serverName, method, content, clazz, waitTime);
    }

    public <T extends Object> T requestSync(ClientConnection item, String sid, String serverName, String method, byte[] content, Class<T> clazz, long... waitTime) throws Exception {
        if (item == null) {
            logger.info("requestSync: {} no ClientConnection!", serverName);
            return null;
        }
        return item.requestSync(sid, serverName, method, content, clazz, waitTime);
    }

    /**
     * With a null connection the call is only logged and the callback never runs.
     */
    public void requestAsync(ClientConnection item, String sid, String serverName, String method, byte[] content, long waitTime, PRspCallBack rspCallBack) throws Exception {
        if (item != null) {
            item.requestAsync(serverName, method, content, waitTime, rspCallBack, sid);
        } else {
            logger.info("requestAsync: {} no ClientConnection!", serverName);
        }
    }

    /**
     * Same as the PRspCallBack form, for the IRspCallBack callback type.
     */
    public void requestAsync(ClientConnection item, String sid, String serverName, String method, byte[] content, long waitTime, IRspCallBack rspCallBack) throws Exception {
        if (item != null) {
            item.requestAsync(serverName, method, content, waitTime, rspCallBack, sid);
        } else {
            logger.info("requestAsync: {} no ClientConnection!", serverName);
        }
    }

    /**
     * True once the connect thread has published at least one logged-in connection.
     */
    public boolean isConnection() {
        return htConnection.size() > 0;
    }

    /**
     * 重新连接
     */
    public void reconnect(ServerInfo serviceInfo) {
        // Does nothing unless the server still has an entry in the map; the thread reconnects it
        // only if the work set still lists it.
        synchronized (htConnection) {
            if (htConnection.containsKey(serviceInfo.toString())) {
                serverInfos.add(serviceInfo);
                htConnection.remove(serviceInfo.toString());
                logger.info("reconnect: {}", serviceInfo.toString());
            }
        }
    }

    /**
     * 关闭客户端
     */
    public void dispose() {
        synchronized (htConnection) {
            try {
                // Set first so close events fired by the connections below do not queue
                // reconnects.
                isDisposed = true;
                serverInfos.clear();
                for (ClientConnection item : htConnection.values()) {
                    try {
                        item.dispose();

                        // Interrupting wakes the connect thread from its sleep so it can see
                        // isDisposed and exit.
                        if (t != null && t.isAlive()) t.interrupt();
                    } catch (Exception e) {
                    }
                }
                htConnection.clear();
                synchronized (topicListenerMapping) {
                    topicListenerMapping.clear();
                }
                logger.info("{} dispose", serverKey);
            } catch (Exception e) {
                logger.error(serverKey + " dispose error.", e);
            }
        }
    }

    /**
     * 添加ClientConnection
     */
    private void addConnection(String key, ClientConnection clientConnection) {
        // Called only by the connect thread after login and subscription replay succeed.
        synchronized (htConnection) {
            htConnection.put(key, clientConnection);
            logger.info("new ClientConnection: " + key);
        }
    }

    /**
     * 移除ClientConnection
     */
    private void removeConnection(String key) {
        // Called by a registered connection's dispose before the registry is reread.
        synchronized (htConnection) {
            htConnection.remove(key);
            logger.info("remove ClientConnection: " + key);
        }
    }

    /**
     * 单个服务器的网关连接
     */
    public class ClientConnection extends GateWayApi {
        /**
         * Name this connection was built with, the same as the client's serverName.
         */
        String userName;
        /**
         * The server this connection targets; its string form is the map key.
         */
        ServerInfo serviceInfo;

        public class ClientConnectionEventListener implements IEventListener {

            private ClientConnection clientConnection;

            public ClientConnectionEventListener(ClientConnection clientConnection) {
                this.clientConnection = clientConnection;
            }

            public void onEvent(int code) {
                switch (code) {
                // Code 2 (login) is logged, and the connect thread publishes the connection and
                // notifies listeners once its subscriptions are replayed; code 0 (closed) disposes
                // it, and only servers without registration are requeued here.
                case 1:
                    logger.info(serviceInfo + ":CONNECTION_SUCCESS");
                    break;
                case 2:
                    logger.info(serviceInfo + ":CONNECTION_LOGIN_SUCCESS");
                    break;
                case 0:
                    logger.warn(serviceInfo + ":CONNECTION_CLOSED");
                    // Disposes the enclosing connection. For an unregistered server that only
                    // disconnects, so its entry stays in the map, and the reconnect below finds
                    // it, queues it and removes it.
                    dispose();
                    notifyDisconnect(serviceInfo);
                    if (!isDisposed && !serviceInfo.isRegisterEnable()) {
                        reconnect(serviceInfo);
                    }
                    break;
                default:
                    break;
                }
            }

        }

        /**
         * Gzip is enabled and the reconnect flag is turned off; after a close, requeuing is done
         * by onEvent and dispose.
         */
        public ClientConnection(ServerInfo serviceInfo, String userName) {
            super();
            this.userName = userName;
            this.serviceInfo = serviceInfo;
            this.setGzip(true);
            this.setReconnectFlag(false);
            setEventlistener(new ClientConnectionEventListener(this));
        }

        /**
         * Takes the lock on the image list first, then the one on the topic map. Inside this
         * class, subscribe resolves to the connection's inherited method, not GwClient.subscribe,
         * so replaying records nothing twice.
         */
        public void subscribeExistTopics() {
            //有image
            synchronized (subWithImageList) {
                if (subWithImageList.size() > 0) {
                    for (int i = 0; i < subWithImageList.size(); i++) {
                        Object[] item = subWithImageList.get(i);
                        List<String> topics = (List<String>) item[0];
                        String svrID = (String) item[1];
                        String sid = (String) item[2];
                        IMessage<String> messageListener = (IMessage<String>) item[3];
                        try {
                            // One failed topic skips the remaining topics of that entry, not the
                            // other entries.
                            for (String topic : topics) {
                                subscribe(svrID, topic, messageListener, String.class);
                                logger.info("resubscribeWithImageList:{}", topic);
                            }
                        } catch (Exception e) {
                            logger.error("subscribeExistTopics with image error: {},{},{}", topics, svrID, sid);
                        }
                    }
                }

            }
            //无image
            synchronized (topicListenerMapping) {
                if (topicListenerMapping.size() > 0) {
                    Set<String> tops = topicListenerMapping.keySet();
                    for (String topic : tops) {
                        try {
                            logger.info("resubscribeTopics:{}", topic);
                            CopyOnWriteArraySet<IMessage<String>> list = topicListenerMapping.get(topic);
                            // A failure skips the remaining listeners of that topic only.
                            for (IMessage<String> messageListener : list) {
                                subscribe(topic, messageListener, String.class);
                            }
                        } catch (Exception e) {
                            logger.error("subscribeExistTopics error: " + topic);
                        }

                    }

                }
            }
        }

        /** 通知事件* */
        public void notifyConnect(ServerInfo serviceInfo) {
            // onlineStatus and connectionListeners hear serverKey for every server; cluster
            // listeners hear this server's string form.
            if (onlineStatus != null) {
                onlineStatus.onConnected(serverKey);
            }
            if (connectionListeners != null) {
                for (IConnectionListener item : connectionListeners) {
                    item.onConnected(serverKey);
                }
            }
            if (clusterConnectionListeners != null) {
                for (IConnectionListener item : clusterConnectionListeners) {
                    item.onConnected(serviceInfo.toString());
                }
            }
        }

        /**
         * Mirrors notifyConnect with the disconnect callbacks, in the same order.
         */
        private void notifyDisconnect(ServerInfo serviceInfo) {
            if (onlineStatus != null) {
                onlineStatus.onDisconnected(serverKey);
            }
            if (connectionListeners != null) {
                for (IConnectionListener item : connectionListeners) {
                    item.onDisconnected(serverKey);
                }
            }
            if (clusterConnectionListeners != null) {
                for (IConnectionListener item : clusterConnectionListeners) {
                    item.onDisconnected(serviceInfo.toString());
                }
            }
        }

        /**
         * Registered servers drop their entry and resync with the registry, which queues a new
         * connection if the server is still listed; when the registry can't be read, the server
         * is queued again.
         */
        public void dispose() {
            // For servers without registration only disconnect runs, so the map entry stays until
            // reconnect or GwClient.dispose removes it.
            if (serviceInfo.isRegisterEnable()) {
                removeConnection(serviceInfo.toString());
                try {
                    List<ServerInfo> serverInfos = ClusterManager.getServerInfo(clusterName, serviceInfo);
                    zkServerInfo(serverInfos);
                } catch (Exception e) {
                    logger.error("dispose: registry of " + serviceInfo, e);
                    serverInfos.add(serviceInfo);
                }
            }
            disconnect();
        }
    }
}
