/*
 * Database settings filled by findDBParam; TYPE's text forms are the key prefixes selecting each
 * lookup.
 */
package com.app.common.config;

public class DBParam {
  public String Driver = "";
  public String Url = "";
  public String UserName = "";
  public String Passwd = "";

  enum TYPE {
    UnKnown,
    JDBC   {public String toString() {return "JDBC";}},
    ServiceName {public String toString() {return "SERVICENAME";}};
  }

}
