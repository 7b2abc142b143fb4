/*
 * Stand-in for the gateway connector library (com.gateway.connector), which cannot be had here.
 * Written from its callers in this project only; see README.md.
 */
package com.gateway.connector.utils;

public class Consts {
	/** Protocol version written in every frame. */
	public static int version = 1;
}
