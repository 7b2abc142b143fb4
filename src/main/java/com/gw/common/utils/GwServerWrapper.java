/*
 * Runs the gateway TCP server and answers each client request by passing its topic to a
 * ContentHandler from YmTopicHandlerMapping, then serializing the handler's map into the reply
 * body. start loads server info for serverKey, sets shared static settings and starts the
 * TcpServer with this object as its proxy. Requests on the topic SessionStatus go to
 * SessionStatusProcess instead, which parses them and calls every registered IGWSessionStatus
 * listener. publishMessage pushes a topic and body to clients through the inherited notify, and
 * dispose stops the server, the session-status worker and executorService.
 */
package com.gw.common.utils;

import com.app.common.cluster.ServerInfo;
import com.app.common.config.PropertiesHelper;
import com.gateway.connector.proto.Proto;
import com.gateway.connector.tcp.server.AbstractApiProxy;
import com.gateway.connector.tcp.server.MessageWrapper;
import com.gateway.connector.tcp.server.SystemMessage;
import com.gateway.connector.tcp.server.TcpServer;
import com.gateway.connector.utils.AsyncBase;
import com.gateway.connector.utils.JsonUtils;
import com.gateway.connector.utils.LicenseUtil;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;

/**
 * 说明：注册绑定的服务端处理工具
 */
@Configuration
@Component
public class GwServerWrapper extends AbstractApiProxy {
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	@Value("${serverKey}")
	public String serverKey;

	private ServerInfo si;
	private TcpServer ts = new TcpServer();
	private SessionStatusProcess ssp = new SessionStatusProcess();
	@Autowired
	private YmTopicHandlerMapping ymTopicHandlerMapping;

	/**
	 * A copy-on-write set lets listeners be added while process iterates over it, and a listener
	 * equal to one already present is not added again.
	 */
	private CopyOnWriteArraySet<IGWSessionStatus> gwSessionStatuss = new CopyOnWriteArraySet<IGWSessionStatus>();

	public void addGWSessionStatus(IGWSessionStatus gwSessionStatus) {
		this.gwSessionStatuss.add(gwSessionStatus);
	}

	public YmTopicHandlerMapping getYmTopicHandlerMapping() {
		return ymTopicHandlerMapping;
	}

	public void setYmTopicHandlerMapping(YmTopicHandlerMapping ymTopicHandlerMapping) {
		this.ymTopicHandlerMapping = ymTopicHandlerMapping;
	}

	/**
	 * 启动服务，失败时退出进程
	 */
	public void start() {
		// Any exception here, from the config lookup through ts.start, logs an error and ends the
		// JVM with exit code -1.
		try {
			//获取服务信息
			si = ConfigUtils.getServerInfo(serverKey);
			Consts.ServerName = si.getName();
			com.gateway.connector.utils.Consts.version = ConfigUtils.getProtoVersion();
			logger.info("proto version:{}", com.gateway.connector.utils.Consts.version);
			LicenseUtil.license_path = PropertiesHelper.getFullPath(PropertiesHelper.getATS_ROOT(), "/control/dc.dat");
			//开始服务
			ts.setGzip(true);
			ts.start(this, si.getHost(), si.getPort());
		} catch (Exception e) {
			logger.error("start error,system exit.", e);
			System.exit(-1);
		}
	}

	/**
	 * 所有内容通知
	 *
	 * @param topic   ：主题
	 * @param msgBody ：内容，字符串，一般是json格式，但也可不是
	 */
	public List<String> publishMessage(String topic, String msgBody) {
		return notify(topic, msgBody);//通知所有客户端
	}

	/**
	 * 某个请求客户端，一些特殊处理，请覆盖。
	 */
	public MessageWrapper OnRequestReply(SystemMessage sMsg, Proto proto,
										 String serverName, String topic,
										 final String content) {
		final long begin = System.currentTimeMillis();
		final String sessionId = proto.getSessionId();
		String usid = sessionId;
		String csid = usid;
		// The session id may hold two parts separated by "=NOP=": the first (csid) addresses the
		// reply and the second (usid) becomes the handler's signal id. For "c1=NOP=u7", csid is
		// "c1" and usid is "u7"; without the separator both are the whole id.
		String[] sids = sessionId.split("=NOP=");
		if (sids != null && sids.length > 0) {
			csid = sids[0];
		}
		logger.debug("sessionId:{}, csdi:{}", sessionId, csid);

		final MessageWrapper mw = new MessageWrapper(MessageWrapper.MessageProtocol.REPLY,
				csid, proto);


		// Session-status content is handed to the worker and answered with an empty body, and no
		// handler is looked up.
		if ("SessionStatus".equals(topic)) {
			ssp.add(content);
			proto.setBody(null);
		} else {
			if (sids != null && sids.length > 1) {
				usid = sids[1];
			}
			logger.debug("usid:{}", usid);

			ContentHandler handler = ymTopicHandlerMapping.get(topic);
			if (handler != null) {
				final Message msg = new Message();
				msg.setSignalID(usid);
				Map<String, Object> map = new HashMap<String, Object>();
				// Non-blank content goes to handle; null, empty or whitespace-only content asks
				// the handler for a snapshot instead.
				if (StringUtils.isNotBlank(content)) {
					map = handler.handle(topic, msg, content, map, false);
				}else{
					map = handler.snapshot(topic, msg, map, false);
				}
				byte[] resultValue = null;
				// A CedaResultMap replies with its data serialized, or "{}" when data is null,
				// followed by "=NOP=" and the serialized noPermitTopics when that list is not
				// empty; any other map is serialized whole.
				if (map instanceof CedaResultMap) {
					final CedaResultMap crm = (CedaResultMap) map;
					String result = "{}";
					if (crm.data != null) {
						result = JsonUtils.Serializer(crm.data);
					}
					if (crm.noPermitTopics.size() > 0) {
						result += "=NOP=" + JsonUtils.Serializer(crm.noPermitTopics);
					}
					resultValue = result.getBytes(StandardCharsets.UTF_8);
				}else{
					resultValue = JsonUtils.SerializerBytes(map);
				}
				proto.setBody(resultValue);
				mw.setBodyMap(map);
			} else {
				String msg = String.format("handler:%s does not exist.", topic);
				// Only empty-string content gets a bare empty reply. Any other content, including
				// null, gets a JSON error with Code 1003 and a warning log.
				if (!"".equals(content)) {
					HashMap<String, String> ehm = new HashMap<String, String>();
					ehm.put("Code", "1003");
					ehm.put("Msg", msg);
					//以Json方式返回消息 OnRequestReply
					byte[] resultValue = JsonUtils.SerializerBytes(ehm);
					proto.setBody(resultValue);
					logger.warn(msg);
				} else {//回执消息
					proto.setBody(null);
				}
			}
		}
		//统一设置
		proto.setFormat((short) 1);
		final long end = System.currentTimeMillis();
		long elapsed = end - begin;
		// Requests that take 20000 ms or more are logged as a warning with their topic and
		// content.
		if(elapsed>=20000){//超过20s
			logger.warn("OnRequestReply 耗时:{}:{}:{}",topic,content,elapsed);
		}
		return mw;
	}

	public void dispose() {
		ts.stop();
		ssp.dispose();
		executorService.shutdown();
	}

	/**
	 * 说明：会话状态处理
	 */
	public class SessionStatusProcess extends AsyncBase<String> {


		@Override
		protected void process(String content) {
			// Expects a JSON object with userNames (a list), status and all. Both status and all
			// are read through string concatenation, so a missing status becomes "null" and throws
			// NumberFormatException, while a missing all parses as false.
			Map<?, ?> hm = JsonUtils.Deserialize(content, Map.class);

			List<String> userName = (List<String>) hm.get("userNames");
			int status = Integer.parseInt(hm.get("status") + "");
			boolean isall = Boolean.parseBoolean(hm.get("all") + "");
			// Each registered listener is called in turn, and each call is followed by its own
			// info log line.
			for (IGWSessionStatus igwSessionStatus : gwSessionStatuss) {
				igwSessionStatus.onSession(userName, status, isall);
				logger.info("onSession:{},{},{}", userName, status, isall);
			}
		}
	}

	/**
	 * 说明： 网关用户会话状态变更通知
	 */
	public interface IGWSessionStatus {
		/**
		 * 网关用户会话状态变更通知
		 *
		 * @param userName 用户编号
		 * @param state    会话状态码
		 * @param flags    是否全量
		 */
		void onSession(List<String> userName, int state, boolean flags);
	}
}
