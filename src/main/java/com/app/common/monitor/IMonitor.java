/*
 * Declares an empty interface with no methods or constants.
 */
package com.app.common.monitor;

public interface IMonitor {
}
