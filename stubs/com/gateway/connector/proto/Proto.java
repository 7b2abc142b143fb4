/*
 * Stand-in for the gateway connector library (com.gateway.connector), which cannot be had here.
 * Written from its callers in this project only; see README.md.
 */
package com.gateway.connector.proto;

import com.app.common.encrypt.GZip;
import com.gateway.connector.utils.Consts;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One frame on the link: its kind, the request number it answers, the session id, server name,
 * topic and body. The body is gzipped when the sender asks for it.
 */
public class Proto {
	public static final byte LOGIN = 1, REQUEST = 2, REPLY = 3, SUBSCRIBE = 4, UNSUBSCRIBE = 5, PUSH = 6,
			SUBSCRIBE_IMAGE = 7;

	public byte type;
	public long seq;
	public int version = Consts.version;
	public String sessionId = "";
	public String serverName = "";
	public String topic = "";
	public byte[] body;
	public short format;

	public Proto(byte type, long seq, String sessionId, String serverName, String topic, byte[] body) {
		this.type = type;
		this.seq = seq;
		this.sessionId = sessionId;
		this.serverName = serverName;
		this.topic = topic;
		this.body = body;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public void setFormat(short format) {
		this.format = format;
	}

	public void write(DataOutputStream out, boolean gzip) throws IOException {
		out.writeByte(type);
		out.writeInt(version);
		out.writeLong(seq);
		out.writeUTF(sessionId);
		out.writeUTF(serverName);
		out.writeUTF(topic);
		out.writeShort(format);
		boolean zipped = gzip && body != null;
		out.writeBoolean(zipped);
		byte[] data = zipped ? GZip.zip(body) : body;
		out.writeInt(data == null ? -1 : data.length);
		if (data != null) {
			out.write(data);
		}
		out.flush();
	}

	public static Proto read(DataInputStream in) throws IOException {
		byte type = in.readByte();
		int version = in.readInt();
		Proto p = new Proto(type, in.readLong(), in.readUTF(), in.readUTF(), in.readUTF(), null);
		p.version = version;
		p.format = in.readShort();
		boolean zipped = in.readBoolean();
		int length = in.readInt();
		if (length >= 0) {
			byte[] data = new byte[length];
			in.readFully(data);
			p.body = zipped ? GZip.unzip(data) : data;
		}
		return p;
	}
}
