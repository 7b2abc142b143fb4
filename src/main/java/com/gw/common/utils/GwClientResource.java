/*
 * Spring component that creates a GwClientWrapper when the context starts it and disposes that
 * wrapper at shutdown; other beans reach the wrapper through the getter.
 */
package com.gw.common.utils;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class GwClientResource {

	private final Logger logger=LoggerFactory.getLogger(getClass());

    private GwClientWrapper gwClientWrapper;

    @Bean(initMethod = "startClient")
    public void startClient() throws Exception {
        gwClientWrapper = new GwClientWrapper();
        logger.info("GwClientResource start");
    }

    public GwClientWrapper getGwClientWrapper() {
        return gwClientWrapper;
    }

    @PreDestroy
    public void stopClient() throws Exception {
        // The wrapper is null when startClient never ran, and disposal is then skipped.
        if (gwClientWrapper != null) {
            gwClientWrapper.dispose();
        }

        logger.info("GwClientResource stop");
    }
}
