/*
 * Stand-in for the gateway connector library (com.gateway.connector), which cannot be had here.
 * Written from its callers in this project only; see README.md.
 */
package com.gateway.connector.utils;

/**
 * Only the path the server sets; the stand-in reads no licence.
 */
public class LicenseUtil {
	public static String license_path;
}
