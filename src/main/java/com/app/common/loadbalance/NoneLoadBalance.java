/*
 * Default strategy registered under "*", the key LoadBalanceManager.getLoadBalance falls back to
 * when no configured type matches; it ignores topic and body.
 */
package com.app.common.loadbalance;

import com.gw.common.utils.GwClient;

public class NoneLoadBalance extends AbstractLoadBalance {
    public NoneLoadBalance( LoadBalanceManager loadBalanceManager) {
        super(loadBalanceManager);
    }

    @Override
    public String getLoadBalanceName() {
        return "*";
    }

    @Override
    public ClientConnectionResult getClientConnection(String serverName, String topic, byte[] body) {
        ClientConnectionResult result = new ClientConnectionResult();
        // The server name keeps its prefix and no node names are passed; the client is created and
        // started on first use.
        GwClient gwClient = loadBalanceManager.getOrCreateClient(serverName);
        result.gwClient = gwClient;result.clientConnection = gwClient.getClientConnection();
        return result;
    }

}
