/*
 * Stand-in for the gateway connector library (com.gateway.connector), which cannot be had here.
 * Written from its callers in this project only; see README.md.
 */
package com.gateway.connector.tcp.server;

/**
 * Link-level details handed to OnRequestReply; the stand-in carries none.
 */
public class SystemMessage {
}
