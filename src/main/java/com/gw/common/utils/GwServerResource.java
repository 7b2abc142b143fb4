/*
 * A Spring component that exposes the injected GwServerWrapper for publishing and for registering
 * session-status listeners, starts it, and disposes it on @PreDestroy.
 */
package com.gw.common.utils;

import java.util.List;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;

/**
 * 说明：发布服务端资源
 */
@Configuration
@Component
public class GwServerResource {
	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Value("${serverKey}")
	public String serverKey;
	@Autowired
	public GwServerWrapper gwServerWrapper;

	public GwServerWrapper getGwServerWrapper() {
		return gwServerWrapper;
	}

	public void addGWSessionStatus(GwServerWrapper.IGWSessionStatus gwSessionStatus) {
		gwServerWrapper.addGWSessionStatus(gwSessionStatus);
	}

	public void publishMessage(String topic, String data) {
		if (gwServerWrapper != null) {
			List<String> lt = gwServerWrapper.publishMessage(topic, data);
			String printMsg = data;
			// Only the log line is shortened: a 60000-character body is published whole but logged
			// as its first 50000 characters plus "... too long".
			if (data.length() >= 50000) {
				printMsg = data.substring(0, 50000)  + "... too long";
			}
			logger.info("publish ->: {},{},{}", lt, topic, printMsg);
		}
	}

	@Bean(initMethod = "start")
	public void start() throws Exception {
		if (gwServerWrapper != null) {
			gwServerWrapper.start();
		}
	}

	@PreDestroy
	public void stop() throws Exception {
		if (this.gwServerWrapper != null) {
			this.gwServerWrapper.dispose();
			// Clearing the field makes later publishMessage and start calls do nothing.
			this.gwServerWrapper = null;
		}
	}
}
