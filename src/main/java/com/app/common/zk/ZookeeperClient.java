package com.app.common.zk;

import java.nio.charset.StandardCharsets;

import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.serialize.ZkSerializer;
import org.apache.commons.lang3.StringUtils;

/**
 * ZkClient whose node data is plain UTF-8 text, with digest auth when a user name is given.
 */
public class ZookeeperClient extends ZkClient {

	private static final ZkSerializer TEXT = new ZkSerializer() {
		@Override
		public byte[] serialize(Object data) {
			// Null data is stored as the text "null", since String.valueOf is used.
			return String.valueOf(data).getBytes(StandardCharsets.UTF_8);
		}

		@Override
		public Object deserialize(byte[] bytes) {
			// A node with no data reads back as null.
			return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
		}
	};

	/**
	 * A node's ephemeral children go 10 s after their process is lost.
	 */
	public ZookeeperClient(String hosts, String userName, String password) {
		// The arguments are session and connection timeouts in ms, so the constructor waits up to
		// 10 s to connect.
		super(hosts, 10000, 10000, TEXT);
		if (StringUtils.isNotEmpty(userName)) {
			// Digest auth with "user:password"; a null or empty user name skips auth.
			addAuthInfo("digest", (userName + ":" + password).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Null where the node is missing.
	 */
	@Override
	public <T> T readData(String path) {
		// The true argument returns null for a missing node instead of throwing.
		return readData(path, true);
	}
}
