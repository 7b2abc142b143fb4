/*
 * One endpoint's name, host and port; the port defaults to 80.
 */
package com.app.common.config;

public class RegisterParams {
  public String Name = "";
  public String Host = "";
  public int Port = 80;

}
