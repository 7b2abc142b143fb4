package com.app.common.db;

import java.io.IOException;
import java.util.List;

/**
 * Adds no keys of its own to DBUtils's reader.
 */
public class ClickHouseDBUtils {

	/**
	 * The same file format as DBUtils.readConfig.
	 */
	public static List<DBPoolParam> readConfig(String path) throws IOException {
		return DBUtils.readConfig(path);
	}
}
