/*
 * Holds a topic pattern, the literal prefix before its first wildcard, and a pool key, and offers
 * snapshot and content-handling hooks that, in this class, hand back the map they receive.
 */
package com.gw.common.utils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentHandler {

    protected Logger logger = LoggerFactory.getLogger(getClass());

    protected String matchTopic;

    protected String topicPrefix;

    protected String poolKey;

    public void setTopic(String topic) {
        this.matchTopic = topic;
        // Only the first '*' counts: "md.*.tick" gives prefix "md.", and a topic without '*' is
        // its own prefix. A null topic throws at indexOf.
        int end = topic.indexOf("*");
        if (end >= 0) {
            this.topicPrefix = topic.substring(0, end);
        } else {
            this.topicPrefix = topic;
        }
        logger.debug("ContentHandler: {},{}", this.matchTopic, this.topicPrefix);
    }

    /**
     * @return the poolKey
     */
    public String getPoolKey() {
        return poolKey;
    }

    /**
     * @param poolKey the poolKey to set
     */
    public void setPoolKey(String poolKey) {
        this.poolKey = poolKey;
    }

    public String getTopicPrefix() {
        return topicPrefix;
    }

    public String getMatchTopic() {
        return matchTopic;
    }

    /**
     * 快照接口
     */
    public Map<String, Object> snapshot(String topic, Message message, Map<String, Object> map, boolean fromList) {
        // Returns the caller's map untouched, so a handler that does not override this or handle
        // passes the data through.
        return map;
    }

    public Map<String, Object> handle(String topic, Message message, String content, Map<String, Object> map, boolean fromList) {
        return map;
    }
}
