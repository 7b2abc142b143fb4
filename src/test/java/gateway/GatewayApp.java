/*
 * Spring configuration for the gateway tests. It scans com.gw.common.utils for the library's beans
 * and registers one Handler class under three bean names. The handler returns a CedaResultMap for
 * gw.ceda and echoes the topic, content and signal id for other topics.
 */
package gateway;

import com.gw.common.utils.CedaResultMap;
import com.gw.common.utils.ContentHandler;
import com.gw.common.utils.Message;

import java.util.Collections;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * The Spring app of the gateway tests: the library's server beans and three topic handlers.
 */
@Configuration
@ComponentScan("com.gw.common.utils")
public class GatewayApp {
	/**
	 * Volatile and static so tests on other threads can reach the context after Spring injects it.
	 */
	static volatile ApplicationContext context;

	@Autowired
	void setContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	static class Handler extends ContentHandler {
		@Override
		public Map<String, Object> handle(String topic, Message message, String content, Map<String, Object> map,
				boolean fromList) {
			// gw.ceda gets a new CedaResultMap with data {v=1} and gw.secret listed as not
			// permitted, instead of the map passed in.
			if ("gw.ceda".equals(topic)) {
				CedaResultMap result = new CedaResultMap();
				result.data = Collections.singletonMap("v", 1);
				result.noPermitTopics.add("gw.secret");
				return result;
			}
			// Other topics have the topic, the raw content and the message's signal id added to
			// the given map, which is then returned.
			map.put("topic", topic);
			map.put("echo", content);
			map.put("sid", message.getSignalID());
			return map;
		}

		@Override
		public Map<String, Object> snapshot(String topic, Message message, Map<String, Object> map, boolean fromList) {
			// A snapshot only adds the topic under "snapshot".
			map.put("snapshot", topic);
			return map;
		}
	}

	@Bean("gw.echo")
	ContentHandler echo() {
		return new Handler();
	}

	@Bean("gw.quote.*")
	ContentHandler quote() {
		return new Handler();
	}

	@Bean("gw.ceda")
	ContentHandler ceda() {
		return new Handler();
	}
}
