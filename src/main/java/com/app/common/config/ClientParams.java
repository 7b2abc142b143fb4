/*
 * Client lookup result: inherited host fields plus service name, registration flag, registry list
 * and resolved entries.
 */
package com.app.common.config;

import java.util.ArrayList;
import java.util.List;

public class ClientParams extends RegisterParams {
  public String ServiceName = "";
  public Boolean RegisterEnable = false;
  public String RegisterServerList = "";

  public List<RegisterParams> RegisterConfigs = new ArrayList<RegisterParams>();
}
