/*
 * Base for load balancers that holds the shared manager, with empty init and dispose.
 */
package com.app.common.loadbalance;

public abstract class AbstractLoadBalance implements ILoadBalance{
    protected LoadBalanceManager loadBalanceManager;

    public AbstractLoadBalance(LoadBalanceManager loadBalanceManager){
        this.loadBalanceManager = loadBalanceManager;
    }
    public void init(){
    }

    @Override
    public String[] getNodeNames(String server){
        // "SERVER.order" becomes the single node name "order", and a name without the prefix comes
        // back unchanged.
        return new String[]{server.replace("SERVER.", "")};
    }

    @Override
    public void dispose() {
    }



}
