/*
 * Compresses and decompresses whole byte arrays in memory with gzip, turning IOException into a
 * null result.
 */
package com.app.common.encrypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZip {

	/**
	 * Null when compressing fails.
	 */
	public static byte[] zip(byte[] data) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The stream is closed before toByteArray, and closing writes the gzip trailer; reading
		// bos inside the block would lose it.
		try (GZIPOutputStream gzip = new GZIPOutputStream(bos)) {
			gzip.write(data);
		} catch (IOException e) {
			return null;
		}
		return bos.toByteArray();
	}

	/**
	 * Null when the data is not gzip.
	 */
	public static byte[] unzip(byte[] data) {
		try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
			// Reads to the end, so the whole output is held in memory.
			return gzip.readAllBytes();
		} catch (IOException e) {
			return null;
		}
	}
}
