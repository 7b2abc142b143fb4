/*
 * One row of the cluster_set table, with every column held as text. DbCluster reads and writes it
 * through DBUtils, and the fastjson2 annotations give each field its serialized name.
 */
package com.app.common.cluster;

import com.alibaba.fastjson2.annotation.JSONField;

public class TCluster {
	@JSONField(name = "servername", serialize = true)
	public String servername = "";//服务名
	@JSONField(name = "type", serialize = true)
	public String type;//类型
	@JSONField(name = "ip", serialize = true)
	public String ip;//ip
	@JSONField(name = "port", serialize = true)
	public String port;//端口
	@JSONField(name = "stat", serialize = true)
	public String stat;//状态
	@JSONField(name = "updatetime", serialize = true)
	public String updatetime;//更新时间
	@Override
	public String toString() {
		return "TCluster [servername=" + servername + ", type=" + type + ", ip=" + ip + ", port=" + port + ", stat="
				+ stat + ", updatetime=" + updatetime + "]";
	}
	
}
