/*
 * Stand-in for the gateway connector library (com.gateway.connector), which cannot be had here.
 * Written from its callers in this project only; see README.md.
 */
package com.gateway.connector.utils;

/**
 * The library's worker queue has the shape of the project's own AsyncBase.
 */
public class AsyncBase<T> extends com.app.common.thread.AsyncBase<T> {
}
