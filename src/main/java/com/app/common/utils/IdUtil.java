package com.app.common.utils;

/**
 * Holds the worker id of this process, set from its cluster node when the server starts.
 */
public class IdUtil {

	/**
	 * 0 until setWorkerId is called; any int is stored without a range check.
	 */
	private static int workerId = 0;

	public static void setWorkerId(int id) {
		workerId = id;
	}
}
