/*
 * Adds RegType and LBFactor, filled only for SERVER entries with registration enabled.
 */
package com.app.common.config;

public class ServerParams extends ClientParams {

  public int RegType = 0;
  public int LBFactor = 0;
}
