package com.gw.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A handler's reply: data is sent as JSON, followed by "=NOP=" and the topics that were not
 * permitted when there are any.
 */
public class CedaResultMap extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	/**
	 * data and noPermitTopics are fields, not map entries, so they are not among the map's keys.
	 */
	public Object data;

	public List<String> noPermitTopics = new ArrayList<String>();
}
