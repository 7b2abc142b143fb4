/*
 * Mutable holder returned by load balancers; the balancers shown fill only gwClient and
 * clientConnection and leave both lists empty.
 */
package com.app.common.loadbalance;

import com.gw.common.utils.GwClient;

import java.util.ArrayList;
import java.util.List;

public class ClientConnectionResult {
    public List<GwClient> gwClientList = new ArrayList<>();
    public List<GwClient.ClientConnection> clientConnectionList = new ArrayList<>();
    public GwClient.ClientConnection clientConnection;
    public GwClient gwClient;

}
