/*
 * One routing rule as read from JSON, with JSONField mapping the snake_case keys onto these
 * fields. RouterLoadBalance groups rules by servername and sends matching requests to
 * servernamedest.
 */
package com.app.common.loadbalance;

import com.alibaba.fastjson2.annotation.JSONField;

public class TLoadbalanceRouter {
	
	/**
	 * id defaults to an empty string when the JSON leaves it out; the other fields default to
	 * null.
	 */
	@JSONField(name="id", serialize=true)
	public String id = "";
	@JSONField(name="server_name", serialize=true)
    public String servername;
	@JSONField(name="server_name_dest", serialize=true)
    public String servernamedest;
	@JSONField(name="request_args_key", serialize=true)
    public String requestargskey;
	/**
	 * Holds a topic segment index as text, parsed with Integer.parseInt only when the request body
	 * is empty.
	 */
	@JSONField(name="subscribe_args_key", serialize=true)
    public String subscribeargskey;
	@JSONField(name="args_type", serialize=true)
    public String argstype;
	/**
	 * Passed, together with the extracted value, to the validator that argstype selects.
	 */
	@JSONField(name="args_value", serialize=true)
    public String argsvalue;
	@JSONField(name="create_time", serialize=true)
    public String createtime;
	@JSONField(name="update_time", serialize=true)
    public String updatetime;
	@Override
	public String toString() {
		return "TLoadbalanceRouter [id=" + id + ", servername=" + servername + ", servernamedest=" + servernamedest
				+ ", requestargskey=" + requestargskey + ", subscribeargskey=" + subscribeargskey + ", argstype="
				+ argstype + ", argsvalue=" + argsvalue + ", createtime=" + createtime + ", updatetime=" + updatetime
				+ "]";
	}

	
}
