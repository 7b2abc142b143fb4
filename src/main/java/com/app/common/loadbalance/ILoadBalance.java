/*
 * Contract for strategies that pick a gateway client connection for each server, topic and request
 * body.
 */
package com.app.common.loadbalance;

/**
 * 负载均衡接口
 */
public interface ILoadBalance {
    void init();

    String getLoadBalanceName();

    String[] getNodeNames(String serverName);

    ClientConnectionResult getClientConnection(String serverName, String topic, byte[] body);
    
    void dispose();

}
