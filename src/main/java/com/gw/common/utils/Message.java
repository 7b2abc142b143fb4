/*
 * Carries the signal id that GwServerWrapper sets before calling a handler.
 */
package com.gw.common.utils;

public class Message {
    private String signalID;

    public String getSignalID() {
        return signalID;
    }

    public void setSignalID(String signalID) {
        this.signalID = signalID;
    }
}
