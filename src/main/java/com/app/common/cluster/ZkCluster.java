/*
 * Registers nodes and discovers them in ZooKeeper. Under /MDTService each server name has a
 * persistent node, and each running instance has an ephemeral child holding text such as
 * Host:h,Port:p,Stat:1. startServer creates this instance's child and starts the listeners.
 * startClient watches the children, or for type 2 the data of one fixed child, and passes the
 * parsed live nodes to one client listener per name. Type 2 uses a single non-sequential child, so
 * one instance holds it and the others retry on each child change.
 */
package com.app.common.cluster;

import com.app.common.encrypt.RSA;
import com.app.common.utils.StringUtil;
import com.app.common.zk.ZookeeperClient;
import com.gw.common.utils.Consts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.I0Itec.zkclient.IZkChildListener;
import org.I0Itec.zkclient.IZkDataListener;
import org.apache.commons.lang3.StringUtils;
import org.apache.zookeeper.CreateMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZkCluster extends AbstractCluster{
	
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	private String root = "/MDTService";
	/**
	 * Shared by every instance and set by the first createZkClient call that finds attributes.
	 */
	public static ZookeeperClient zk = null;
	private String zkHosts;
	
	/**
	 * 节点服务的map
	 * */
	private ConcurrentHashMap<String, ServerInfo> chm = new ConcurrentHashMap<>();
	
	@Override
	public String getClusterName() {
		return "ZK";
	}

	

	/**
	 * 启动节点服务
	 * */
	@Override
	public void startServer(final ServerInfo serverInfo) throws Exception {
		// Only a registering node needs the client; otherwise createServerNode just starts the
		// listeners.
		if (serverInfo.isRegisterEnable()) {
			createZkClient(serverInfo);
		}
		createServerNode(serverInfo, true);
	}

	private synchronized void createZkClient(ServerInfo serverInfo) {
		logger.info("createZkClient:{}", serverInfo);
		if (zk == null) {
			HashMap<String, Object> hm = serverInfo.atts;
			if (hm != null && hm.size() > 0) {
				zkHosts = hm.get("Cluster.Zookeeper.Hosts") + "";
				String zkUserName = null;
				String zkPassword = null;
				if (hm.containsKey("Cluster.Zookeeper.UserName")) {
					zkUserName = hm.get("Cluster.Zookeeper.UserName") + "";
				}

				if (hm.containsKey("Cluster.Zookeeper.Password")) {
					zkPassword = hm.get("Cluster.Zookeeper.Password") + "";
				}

				// 私钥
				if (hm.containsKey("Cluster.Zookeeper.PrivateKey")) {
					String privateKey = hm.get("Cluster.Zookeeper.PrivateKey") + "";
					if (StringUtil.isNotBlank(privateKey)) {
						// 解密
						try {
							// With a non-blank private key the password is taken as RSA-encrypted;
							// if decryption fails, the undecrypted value is used.
							zkPassword = RSA.decrypt(zkPassword, privateKey);
						} catch (Exception e) {
							logger.error("decrypt", e);
						}
					}
				}

				zk = new ZookeeperClient(zkHosts, zkUserName, zkPassword);
			}
		}
	}
	private IZkChildListener zkChildListener = new IZkChildListener() {

		@Override
		public void handleChildChange(String parentPath, List<String> currentChilds) throws Exception {
			try {
				// The server name is the last path segment, so /MDTService/api gives api.
				int index = parentPath.lastIndexOf("/");
				String sName = parentPath.substring(index + 1, parentPath.length());
				logger.info("handleChildChange:{},{}", parentPath, sName);
				List<ServerInfo> lt = getServerInfo(sName, parentPath, currentChilds);
				
				for(ServerInfo serverInfo : lt) {
					logger.info("getServerInfo1:{}", serverInfo);
				}
				IClusterClientListener cc = chmClusterClient.get(sName);
				if(cc != null) {
					logger.info("onClustChange:{}", sName);
					cc.onClustChange(lt);
				}
				
				// Only a server this process registered is in chm; for it, check whether its child
				// is still present.
				ServerInfo serverInfo = chm.get(sName);
				if(serverInfo != null) {
					//停止
					if("1".equals(serverInfo.getStat())) {
						//检测这个停止节点是否在
						boolean isStop = true;
						
						// With no live children left, try to register again, and return if that
						// created a node.
						if(lt.size() == 0) {
							boolean flag = createServerNode(serverInfo, false);
							if(flag)return;
						}
						
						for(String name : currentChilds) {
							String sTempPathNode = parentPath + "/" + name;
							String content = zk.readData(sTempPathNode) + "";
							ServerInfo si = getServerInfoByNodeInfo(content);
							if (si != null) {
								si.setSeqName(name);
								si.setName(sName);
							}
							// The instance still counts as present if any child carries its host
							// and port.
							if(si != null && si.getHost().equals(serverInfo.getHost()) && si.getPort() == serverInfo.getPort() && "1".equals(serverInfo.getStat())) {
								isStop = false;
							}
						}
						if(isStop) {
							serverInfo.setStat("0");
							serverInfo.setSeqName("");
							stop(serverInfo);
						}
					}
					
					//自己实现一下注册
					createServerNode(serverInfo, false);
				}
			} catch (Exception e) {
				logger.error("handleChildChange", e);
			}
		}
	};

	/**
	 * 获取服务的信息
	 * */
	private List<ServerInfo> getServerInfo(String serverName, String parentPath, List<String> currentChilds) {
		List<ServerInfo> lt = new ArrayList<>();
		for (String name : currentChilds) {
			String sTempPathNode = parentPath + "/" + name;
			// A null read becomes the text null, which has no comma and yields no node.
			String content = zk.readData(sTempPathNode) + "";
			logger.info("currentChilds:{},{},{}", sTempPathNode, name, content);
			ServerInfo si = getServerInfoByNodeInfo(content);
			// Only children whose data says Stat:1 are returned, each tagged with its child name
			// and the server name.
			if (si != null && "1".equals(si.getStat())) {
				si.setSeqName(name);
				si.setName(serverName);
				lt.add(si);
			}
		}
		
		return lt;
	}

	IZkDataListener zkDataListener = new IZkDataListener() {

		@Override
		public void handleDataDeleted(String dataPath) throws Exception {

			logger.info("handleDataDeleted:" + dataPath);
			// A deleted watched node is reported as an empty list of live nodes.
			List<ServerInfo> lt = new ArrayList<>();
			// 获取名字
			int index = dataPath.lastIndexOf("/");
			String sName = dataPath.substring(index + 1, dataPath.length());
			
			IClusterClientListener cc = chmClusterClient.get(sName);
			if(cc != null) {
				logger.info("onClustChange:{}", sName);
				cc.onClustChange(lt);
			}
		}

		@Override
		public void handleDataChange(String dataPath, Object data) throws Exception {
			logger.info("handleDataChange:" + dataPath + "," + data);
			List<ServerInfo> lt = new ArrayList<>();
			// 获取名字
			int index = dataPath.lastIndexOf("/");
			// For type 2 the watched path ends in the server name, so the last segment serves as
			// both the server name and the sequence name.
			String sName = dataPath.substring(index + 1, dataPath.length());
			String content = data + "";
			ServerInfo si = getServerInfoByNodeInfo(content);
			if (si != null && "1".equals(si.getStat())) {
				si.setSeqName(sName);
				si.setName(sName);
				lt.add(si);
			}
			
			for(ServerInfo serverInfo : lt) {
				logger.info("getServerInfo:{}", serverInfo);
			}
			
			IClusterClientListener cc = chmClusterClient.get(sName);
			if(cc != null) {
				logger.info("onClustChange:{}", sName);
				cc.onClustChange(lt);
			}
		}

	};

	/**
	 * 创建自己服务节点, 并把自己加入监听
	 * */
	private boolean createServerNode(final ServerInfo serverInfo, boolean isFirst) {
		//单机运行
		boolean flag = false;
		// With registration off, the listeners start at once and true is returned, with no
		// ZooKeeper access.
		if(!serverInfo.isRegisterEnable()) {
			start(serverInfo);
			return true;
		}
		
		if (!zk.exists(root)) {
			zk.create(root, "", CreateMode.PERSISTENT);
		}
		String sPathNode = root + "/" + serverInfo.getName();
		if (!zk.exists(sPathNode)) {
			String data = ServerInfo.TYPE[serverInfo.getType()];
			zk.create(sPathNode, data, CreateMode.PERSISTENT);
		}

		// Only the first call, from startServer, adds the child watch and the chm entry; calls
		// from the watch skip both.
		if (isFirst) {
			// 节点监听
			zk.subscribeChildChanges(sPathNode, zkChildListener);
			chm.put(serverInfo.getName(), serverInfo);
		}

		// 创建子节点
		boolean isCreateServerNode = true;
		// If the remembered child still exists, this instance is already registered. If it is
		// gone, the state is reset so that a new child is created.
		if (!StringUtils.isEmpty(serverInfo.getSeqName())) {
			String sTempPathNode = sPathNode + "/" + serverInfo.getSeqName();
			if (zk.exists(sTempPathNode)) {
				isCreateServerNode = false;
			} else {
				//重置
				serverInfo.setStat("0");
				serverInfo.setSeqName("");
			}
		}
		
		if(isCreateServerNode) {
			String sTempPathNode = sPathNode + "/" + serverInfo.getName();
			try {
				// For type 2 this check acts as the lock: while another instance's child exists,
				// nothing is created and false is returned.
				if (!zk.exists(sTempPathNode)) {
					CreateMode cm = CreateMode.EPHEMERAL_SEQUENTIAL;
					if(serverInfo.getType() == 2) {
						cm = CreateMode.EPHEMERAL;
					}
					if (serverInfo.getType() == 2 ) {
						// Type 2 publishes Stat:0 first and writes Stat:1 only after the listeners
						// start. Other types start the listeners before creating the child.
						String data = String.format("Host:%s,Port:%s,Stat:%s", serverInfo.getHost(), serverInfo.getPort(), "0");
						logger.info("zk.create:{}:{}", sTempPathNode, data);
						String seqName = zk.create(sTempPathNode, data, cm);
						// Keeps only the child name, such as api plus the counter that sequential
						// mode appends.
						seqName = seqName.replace(sPathNode + "/", "");
						serverInfo.setSeqName(seqName);
						serverInfo.setStat("1");
						
						start(serverInfo);
						
						sTempPathNode = sPathNode + "/" + serverInfo.getSeqName();
						data = String.format("Host:%s,Port:%s,Stat:%s", serverInfo.getHost(), serverInfo.getPort(), "1");
						zk.writeData(sTempPathNode, data);
						logger.info("zk.writeData:{}:{}", sTempPathNode, data);
						
					} else {
						start(serverInfo);
						String data = String.format("Host:%s,Port:%s,Stat:%s", serverInfo.getHost(), serverInfo.getPort(), "1");
						logger.info("zk.create:{}:{}", sTempPathNode, data);
						String seqName = zk.create(sTempPathNode, data, cm);
						seqName = seqName.replace(sPathNode + "/", "");
						serverInfo.setSeqName(seqName);
						serverInfo.setStat("1");
					}
					
					flag = true;
				} 
			} catch (Exception e) {
				// A failed create, such as one that loses the race for the type 2 child, is logged
				// and returns false.
				logger.error("", e);
			}
		}
		return flag;
	}
	

	private ServerInfo getServerInfoByNodeInfo(String content) {
		ServerInfo si = null;
		// A result is built only when there is a comma. Each part is split on colon, and only
		// two-part pairs keyed Stat, Host or Port are applied.
		String[] strs = content.split(",");
		if(strs.length > 1) {
			si = new ServerInfo();
		}
		
		for(String str : strs) {
			String[] strs2 = str.split(":");
			if (strs2.length == 2) {
				if ("Stat".equals(strs2[0])) {
					si.setStat(strs2[1]);
				}
	
				if ("Host".equals(strs2[0])) {
					si.setHost(strs2[1]);
				}

				if ("Port".equals(strs2[0])) {
					si.setPort(Integer.parseInt(strs2[1]));
				}
			}
		}

		return si;
	}

	
	/**
	 * One client listener per watched server name, filled by startClient and read by both
	 * watchers.
	 */
	private ConcurrentHashMap<String, IClusterClientListener> chmClusterClient = new ConcurrentHashMap<>();
	private ConcurrentHashMap<String, IZkChildListener> chmZkChild = new ConcurrentHashMap<>();
	
	/**
	 * 监听客户端数据
	 * */
	@Override
	public void startClient(ServerInfo serverInfo, IClusterClientListener clusterListener) {
		createZkClient(serverInfo);
		// A later startClient for the same name replaces the earlier listener.
		chmClusterClient.put(serverInfo.getName(), clusterListener);
		listenerServerNode(serverInfo);
	}


	private void listenerServerNode(ServerInfo serverInfo) {
		logger.info("{} listenerServerNode ", serverInfo.getName());
		if (zk == null) {
			logger.info("{} zk is null ", serverInfo.getName());
			return;
		}
		
		if (!zk.exists(root)) {
			zk.create(root, "", CreateMode.PERSISTENT);
		}
		String sPathNode = root + "/" + serverInfo.getName();
		if (!zk.exists(sPathNode)) {
			String data = ServerInfo.TYPE[serverInfo.getType()];
			zk.create(sPathNode, data, CreateMode.PERSISTENT);
		}

		// 节点监听
		if (!chmZkChild.containsKey(sPathNode)) {
			// Type 2 clients watch the data of the single fixed child; other types watch the
			// parent's list of children.
			if (serverInfo.getType() == 2 ) {
				zk.subscribeDataChanges(sPathNode + "/" + serverInfo.getName(), zkDataListener);
			} else {
				zk.subscribeChildChanges(sPathNode, zkChildListener);
			}
		}
	}
	
	@Override
	public List<ServerInfo> getServerInfo(ServerInfo serverInfo){
		//直接读取服务节点数据
		List<ServerInfo> slt = new ArrayList<>();
		// Until the client exists, an empty list is returned.
		if(zk != null) {
			createZkClient(serverInfo);
			String sPathNode = root + "/" + serverInfo.getName();
			//读取所有的节点信息
			List<String> lt = zk.getChildren(sPathNode);
			
			List<ServerInfo> siLt = getServerInfo(serverInfo.getName(), sPathNode, lt);
			for(ServerInfo si : siLt) {
				// Keeps live nodes that have a host, dropping any whose text equals
				// Consts.ServerInfo.
				if("1".equals(si.getStat())&& StringUtil.isNotBlank(si.getHost()) && !Consts.ServerInfo.equals(si.toString())) {
					slt.add(si);
				}
				logger.info("getServerInfo:{}", si);
			}
		}
		
		return slt;
	}
}
