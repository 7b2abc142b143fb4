package com.gw.common.utils;

/**
 * Process-wide values set when the server starts.
 */
public class Consts {
	/** Login name of gateway clients: the server's node name. */
	public static String ServerName = "";
	/** The server key without "SERVER.". */
	public static String Name = "";
	/**
	 * "" until the server starts, like the other fields.
	 */
	public static String Host = "";
	/** toString of this process's own ServerInfo; "" until the server starts. */
	public static String ServerInfo = "";
}
