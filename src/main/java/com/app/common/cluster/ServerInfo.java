package com.app.common.cluster;

import java.util.HashMap;

/**
 * One service node: its name, address, cluster type and attributes. toString leaves out stat and
 * seqName, so a node keeps its key while it starts, stops and registers again.
 */
public class ServerInfo {
	/**
	 * Written as the data of the service node; the index is getType(). Type 2 lets one node be
	 * active at a time.
	 */
	public static String[] TYPE = { "Normal", "LoadBalance", "MasterSlave" };

	private String name;
	private String host;
	private int port;
	private int type;
	/**
	 * A new node starts at stat "0" and an empty seqName.
	 */
	private String stat = "0";
	private String seqName = "";
	/**
	 * False unless set, so a node read without this flag is not registered.
	 */
	private boolean registerEnable;
	/**
	 * getAtts returns this same map, so callers change the node's attributes in place.
	 */
	public HashMap<String, Object> atts = new HashMap<String, Object>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getType() {
		return type;
	}

	/**
	 * Not range checked; TYPE only has indices 0 to 2.
	 */
	public void setType(int type) {
		this.type = type;
	}

	public String getStat() {
		return stat;
	}

	public void setStat(String stat) {
		this.stat = stat;
	}

	public String getSeqName() {
		return seqName;
	}

	public void setSeqName(String seqName) {
		this.seqName = seqName;
	}

	public boolean isRegisterEnable() {
		return registerEnable;
	}

	public void setRegisterEnable(boolean registerEnable) {
		this.registerEnable = registerEnable;
	}

	public HashMap<String, Object> getAtts() {
		return atts;
	}

	@Override
	public String toString() {
		// Type, atts and registerEnable are also left out, so nodes with the same name, host and
		// port print the same.
		return "ServerInfo [name=" + name + ", host=" + host + ", port=" + port + "]";
	}
}
