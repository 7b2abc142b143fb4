/*
 * Loads key=value configuration files that can pull in further files through @include keys, then
 * turns groups of dotted keys into parameter objects. A lookup name such as "SERVER.X" has a
 * prefix that picks which keys are read, such as "SERVER.X.Host" and "SERVER.X.HostMode". After
 * load fills the map, findServerParam resolves address and port through setHostInfo. When
 * registration is enabled, it resolves each listed registry name through itself again. Relative
 * include paths resolve against the BACKEND_ROOT environment variable. The printParmas overloads
 * render the results as text.
 */
package com.app.common.config;

import com.gw.common.utils.HostTools;
import com.gw.common.utils.HostTools.InvalidHostException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesHelper extends Properties {

  private static final long serialVersionUID = 6951608021703880014L;
  private static Logger logger = LoggerFactory.getLogger(PropertiesHelper.class);

  /**
   * Demo run: loads ./control/DBPoolConfig.ini and prints one result of each lookup kind.
   */
  public static void main(String[] args) throws IOException {

    System.out.println(getFullPath("", "./control/DDD.ini"));

    PropertiesHelper properties = new PropertiesHelper();

    try {
      properties.load("./control/DBPoolConfig.ini");
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    System.out.println("------------------------------------------");
    DBParam dbParam = properties.findDBParam("JDBC." + "ATSDB1");

    System.out.println(PropertiesHelper.printParmas(dbParam));

    System.out.println("------------------------------------------");
    DBParam dbParam1 = properties.findDBParam("SERVICENAME." + "PBOX");
    System.out.println(PropertiesHelper.printParmas(dbParam1));

    System.out.println("------------------------------------------");
    System.out.println(PropertiesHelper.printParmas(properties.findServerParam("SERVER." + "AMQIIIServerAdapter")));
    System.out.println(PropertiesHelper.printParmas(properties.findClientParam("CLIENT." + "xxx")));
    System.out.println(PropertiesHelper.printParmas(properties.findClientParam("REGISTER." + "xxx1")));
    System.out.println(PropertiesHelper.printParmas(properties.findRegisterParams()));

  }

  /**
   * Labels the entry SERVICENAME when Driver is empty, because only the JDBC lookup fills Driver;
   * otherwise it labels it JDBC.
   */
  public static String printParmas(DBParam params) {

    StringBuffer buff = new StringBuffer("DBParam={");
    if (params.Driver.length() <= 0)
      buff.append("SERVICENAME:").append(params.Driver).append(",");
    else
      buff.append("JDBC:").append(params.Driver).append(",");
    buff.append("Url:").append(params.Url).append(",");
    buff.append("UserName:").append(params.UserName).append(",");
    buff.append("Passwd:").append(params.Passwd).append("}");
    return buff.toString();
  }

  /**
   * Delegates to the ServerParams form; the lookup methods always build ServerParams, so the cast
   * holds for their results.
   */
  public static String printParmas(RegisterParams params) {

    return printParmas((ServerParams) params);
  }
  public static String printParmas(List<RegisterParams> params) {

    StringBuffer buff = new StringBuffer("RegisterList={");
    for (RegisterParams reg : params) {
      buff.append(printParmas((ServerParams) reg));
    }
    buff.append("}");
    return buff.toString();
  }


  public static String printParmas(ClientParams params) {

    return printParmas((ServerParams) params);
  }
  /**
   * Example: Name "n", Host "h", Port 9000, list "REGISTER.r1" and registration off print
   * ServerParams={n=h:9000,0,0,false,REGISTER.r1}; bracketed registry entries follow only when
   * RegisterEnable is true.
   */
  public static String printParmas(ServerParams params) {

    StringBuffer buff = new StringBuffer("ServerParams={");
    buff.append(params.Name).append("=");
    buff.append(params.Host).append(":");
    buff.append(params.Port).append(",");
    buff.append(params.RegType).append(",");
    buff.append(params.LBFactor).append(",");
    buff.append(params.RegisterEnable).append(",");
    buff.append(params.RegisterServerList).append("");
    if (params.RegisterEnable) {
      buff.append("[");
      for (RegisterParams tmpReg : params.RegisterConfigs) {
        buff.append(tmpReg.Name).append("=");
        buff.append(tmpReg.Host).append(":");
        buff.append(tmpReg.Port).append(";");
      }
      buff.append("]");

    }

    buff.append("}");
    return buff.toString();
  }


  /**
   * Root for include paths: BACKEND_ROOT, or "" when unset, which getFullPath turns into paths
   * under ./.
   */
  public static String getATS_ROOT() {
    String value = null;
    try {
      value = System.getenv("BACKEND_ROOT");
      logger.info("BACKEND_ROOT:{}", value);
    } catch (Exception e) {
      e.printStackTrace();

    }
    return (value == null ? "" : value);
  }

  /**
   * Opens the file and hands the stream to the include-aware load below; try-with-resources closes
   * it afterwards.
   */
  public void load(String path) throws IOException {

    try (FileInputStream in = new FileInputStream(path)) {
      this.load(in);
    }

  }

  @Override
  public void load(InputStream inStream) throws IOException {
    // 先解析一遍，找到@include语句，并把文件引入进来 object key 小写
    Properties temp = new Properties();
    temp.load(inStream);
    for (Object key : temp.keySet()) {
      if (key.toString().toLowerCase().startsWith("@include")) {
        String value = temp.get(key).toString();
        // Blank include values are skipped.
        if (value != null && value.trim().compareTo("") != 0) {
          // 相对路径转绝对路径
          value = getFullPath(getATS_ROOT(), value);

          // 把文件合并进来
          try (FileInputStream in = new FileInputStream(value)) {
            // The included file goes through the plain Properties parser, so @include keys inside
            // it are stored as ordinary entries, not expanded. Whether its keys or the including
            // file's win on a clash depends on the scratch map's iteration order.
            super.load(in);
          }

        }
      } else
        this.put(key, temp.get(key));
    }

  }

  // 把${...}占位符替换成系统属性或环境变量的值
  public static String getRealPath(String text) {
    StringBuffer buf = new StringBuffer(text);
    int startIndex = buf.indexOf("${");
    // Example: "${A}/lib" with system property A="/x" gives "/x/lib"; the environment is consulted
    // only when no system property exists.
    while (startIndex != -1) {
      int endIndex = buf.indexOf("}", startIndex + "${".length());
      if (endIndex != -1) {
        String placeholder = buf.substring(startIndex + "${".length(), endIndex);
        int nextIndex = endIndex + "}".length();
        try {
          String propVal = System.getProperty(placeholder);
          if (propVal == null) {
            // Fall back to searching the system environment.
            propVal = System.getenv(placeholder);
          }
          if (propVal != null) {
            buf.replace(startIndex, endIndex + "}".length(), propVal);
            // Resumes right after the inserted value, so text that came from a property is never
            // scanned for placeholders.
            nextIndex = startIndex + propVal.length();
          } else {
            // An unresolved placeholder stays in the text, and scanning continues after its "}".
            System.err.println("Could not resolve placeholder '"
                + placeholder + "' in [" + text
                + "] as system property: neither system property nor environment variable found");
          }
        } catch (Throwable ex) {
          System.err.println("Could not resolve placeholder '"
              + placeholder + "' in [" + text
              + "] as system property: " + ex);
        }
        startIndex = buf.indexOf("${", nextIndex);
      } else {
        // An unclosed "${" ends the scan and leaves the rest unchanged.
        startIndex = -1;
      }
    }

    return buf.toString();
  }

  /**
   * Example: root "/opt/ats/" with config "./control/a.ini" or "control/a.ini" gives
   * "/opt/ats/control/a.ini". With an empty root, "/control/a.ini" gives "./control/a.ini".
   */
  public static String getFullPath(String root, String config) {
    if (root.length() > 0) {
      if (root.endsWith("/")) // 去掉根目录最后的斜杠
        root = root.substring(0, root.length() - 1);
      if (config.startsWith(".")) // 去掉配置文件的第一个点
        config = config.substring(1);
      return root + (config.startsWith("/") ? "" : "/") + config;
    } else {
      // 根目录是空的时候
      if (config.startsWith("./"))
        return config;
      if (config.startsWith("/"))
        return "." + config;
      return "./" + config;
    }
  }

  /**
   * Value of the named environment variable, or "" when unset.
   */
  public static String getEnvPath(String root) {
    String value = null;
    try {
      value = System.getenv(root);
    } catch (Exception e) {
      e.printStackTrace();

    }
    return (value == null ? "" : value);
  }

  /**
   * Expands a leading $VAR: "$BACKEND_ROOT/control/a.ini" splits at the first '/' into
   * BACKEND_ROOT and "/control/a.ini", joined via getFullPath. Other strings return unchanged. A
   * '$' value needs a '/' after the name.
   */
  public static String getFullPath(String config) {
    String retval = config;
    // 相对于全局变量的方式路径 $BACKEND_ROOT/xxx/
    if (config.startsWith("$")) {
      String root = config.substring(1, config.indexOf("/"));
      String temp = config.substring(config.indexOf("/"));
      retval = getFullPath(getEnvPath(root), temp);
      
    }
    return retval;
  }

  @Override
  public void loadFromXML(InputStream inStream) throws IOException {
    // 先解析一遍，找到@include语句，并把文件引入进来
    Properties temp = new Properties();
    temp.loadFromXML(inStream);
    for (Object key : temp.keySet()) {
      if (key.toString().toLowerCase().startsWith("@include")) {
        String value = temp.get(key).toString();
        if (value != null && value.trim().compareTo("") != 0) {
          value = getFullPath(getATS_ROOT(), value);


          super.loadFromXML(new FileInputStream(value.toString()));

        }
      } else
        this.put(key, temp.get(key));
    }

  }

  /**
   * The first dot-separated segment picks the key set, ignoring case. "JDBC.ATSDB1" reads
   * JDBC.ATSDB1.Driver, .Url, .UserName and .Passwd, while "SERVICENAME.PBOX" reads the same minus
   * Driver, which stays "". Missing keys give null fields, and any other prefix returns null.
   */
  public DBParam findDBParam(String name) throws IOException {
    // 在加载时，先判断
    DBParam dbParam = new DBParam();

    // Appending "" turns a null name into "null", which matches no prefix.
    String[] nameSplit = (name + "").split("\\.");
    if (nameSplit.length >= 1) {
      if (nameSplit[0].equalsIgnoreCase(DBParam.TYPE.JDBC.toString())) {
        dbParam.Driver = this.getProperty((name + ".Driver").trim());
        dbParam.Url = this.getProperty((name + ".Url").trim());
        dbParam.UserName = this.getProperty((name + ".UserName").trim());
        dbParam.Passwd = this.getProperty((name + ".Passwd").trim());
        return dbParam;

      } else if (nameSplit[0].equalsIgnoreCase(DBParam.TYPE.ServiceName.toString())) {
        dbParam.Url = this.getProperty((name + ".Url").trim());
        dbParam.UserName = this.getProperty((name + ".UserName").trim());
        dbParam.Passwd = this.getProperty((name + ".Passwd").trim());
        return dbParam;
      }
    }

    return null;
  }
  /**
   * Reads comma-separated REGISTER.ServerList, for example "REGISTER.r1,REGISTER.r2", and skips
   * empty items. Each item needs the REGISTER prefix for its host keys to be read.
   */
  public List<RegisterParams> findRegisterParams() throws IOException {

    String temp = this.getProperty(("REGISTER.ServerList").trim()) + "";

    String[] array = temp.split(",");
    List<RegisterParams> registerConfigs = new ArrayList<RegisterParams>();

    for (String str : array) {
      if (str == null || str.length() <= 0)
        continue;
      RegisterParams tmpParams = this.findRegisterParam(str);
      if (tmpParams != null)
        registerConfigs.add(tmpParams);
    }

    return registerConfigs;
  }
  public RegisterParams findRegisterParam(String name) throws IOException {

    return this.findServerParam(name);
  }


  /**
   * ServerParams extends ClientParams, so the server lookup serves client names too; SERVER and
   * CLIENT differ only in whether RegType and LBFactor are read.
   */
  public ClientParams findClientParam(String name) throws IOException {

    return this.findServerParam(name);
  }

  /**
   * True for "1", "y", "yes" or "true", ignoring case after trimming; null and anything else give
   * false.
   */
  private boolean isYes(String str) {
    if (str == null)
      return false;
    str = str.trim();
    if ("1".equals(str) || "y".equalsIgnoreCase(str) || "yes".equalsIgnoreCase(str) || "true".equalsIgnoreCase(str))
      return true;

    return false;
  }

  /**
   * Never returns null: a prefix other than REGISTER, SERVER or CLIENT yields a default object
   * with Host "" and Port 80. REGISTER entries get only Name, Host and Port.
   */
  public ServerParams findServerParam(String name) throws IOException {

    // 在加载时，先判断
    ServerParams serverParams = new ServerParams();

    String[] nameSplit = (name + "").split("\\.");

    // Registry
    if (nameSplit[0].equalsIgnoreCase(TYPE.Regiser.toString())) {
      this.setHostInfo(name, serverParams);

    }

    if (nameSplit[0].equalsIgnoreCase(TYPE.Server.toString())
        || nameSplit[0].equalsIgnoreCase(TYPE.Client.toString())) {
      this.setHostInfo(name, serverParams);
      serverParams.ServiceName = this.getProperty((name + ".ServiceName").trim());

      // Appending "" makes a missing key "null", which isYes treats as false.
      String temp = this.getProperty((name + ".RegisterEnable").trim()) + "";

      serverParams.RegisterEnable = isYes(temp);
      serverParams.RegisterServerList = this.getProperty(name + ".RegisterServerList");
      setInfoAboutRegistry(name, serverParams, nameSplit[0].equalsIgnoreCase(TYPE.Server.toString()));
    }



    return serverParams;
  }

  /**
   * Does nothing unless registration is on. It then requires a non-empty ServiceName and
   * RegisterServerList, and otherwise throws an IOException naming the entry.
   */
  private void setInfoAboutRegistry(String name, ServerParams serverParams, boolean isSvr)
      throws IOException {
    if (!serverParams.RegisterEnable)
      return;
    if (serverParams.ServiceName == null || serverParams.ServiceName.length() == 0)
      throw new IOException("RegisterEnable is set. But no ServiceName - " + name);

    if (serverParams.RegisterServerList == null || serverParams.RegisterServerList.length() == 0)
      throw new IOException(
          "RegisterEnable is set. But no RegisterServerList - " + name);

    // Each listed name, for example "REGISTER.r1", is resolved through findServerParam and
    // appended in list order.
    String[] array = serverParams.RegisterServerList.split(",");
    for (String str : array) {
      if (str == null || str.length() <= 0)
        continue;
      RegisterParams tmpParams = this.findRegisterParam(str);
      if (tmpParams != null)
        serverParams.RegisterConfigs.add(tmpParams);

    }

    // Only SERVER entries need integer RegType and LBFactor. A missing key becomes "null" and,
    // like any non-integer, ends as an IOException.
    if (isSvr) {
      try {
        String temp = this.getProperty((name + ".RegType").trim()) + "";
        serverParams.RegType = Integer.valueOf(temp);
        temp = this.getProperty((name + ".LBFactor").trim()) + "";
        serverParams.LBFactor = Integer.valueOf(temp);
      } catch (NumberFormatException e) {
        throw new IOException("RegType or LBFactor is invalid when RegisterEnable is set. - " + name, e);
      }
    }
  }

  /**
   * Host is mandatory. Without HostMode it holds the host and an optional port; with HostMode it
   * supplies only the port, and the mode decides the address. Port and host errors are rethrown as
   * IOException.
   */
  private void setHostInfo(String name, ServerParams params) throws IOException {
    params.Name = this.getProperty((name + ".Name").trim());
    String hostStr = this.getProperty((name + ".Host").trim());
    String hostMode = this.getProperty((name + ".HostMode").trim());

    if (hostStr == null) {
      throw new IOException((name + ".Host is empty, MUST set it."));
    }

    try {
      // mode
      if (hostMode != null && (hostMode = hostMode.trim()).length() != 0) {
        hostMode(hostMode, hostStr, params);
      } else {
        // no mode
        noHostMode(hostStr, params);
      }
    } catch (NumberFormatException e) {
      throw new IOException((name + ".Host format is invalid, pls check the port. - Host=" + hostStr
          + ",HostMode=" + hostMode));
    } catch (InvalidHostException e) {
      throw new IOException(e);
    }

  }

  /**
   * "h:8080" gives Host "h" and Port 8080; "h" alone gives Port 80. A colon at index 0 counts as
   * no port.
   */
  private void noHostMode(String hostStr, ServerParams params) {
    if (hostStr.indexOf(':') > 0) {
      String[] tempArray = hostStr.split(":");
      params.Host = tempArray[0];
      params.Port = Integer.valueOf(tempArray[1]);
    } else {
      params.Host = hostStr;
      params.Port = 80;
    }
  }

  /**
   * Here Host gives only the port: "x:9000" and "9000" both give 9000. The mode is "host",
   * "ip[:filter]" or "hostmap[:name[:filter]]", ignoring case; other modes throw.
   */
  private void hostMode(String hostMode, String hostStr, ServerParams params)
      throws InvalidHostException {
    if (hostStr.indexOf(':') > 0) {
      params.Port = Integer.valueOf(hostStr.split(":")[1]);
    } else {
      params.Port = Integer.valueOf(hostStr);
    }

    String[] m = hostMode.split(":");
    String mode = m[0];
    if ("host".equalsIgnoreCase(mode)) {
      params.Host = HostTools.getHostName();
    } else if ("ip".equalsIgnoreCase(mode)) {
      setIp(m, params);
    } else if ("hostmap".equalsIgnoreCase(mode)) {
      setHostMap(m, params);
    } else {
      throw new InvalidHostException("Unknown host mode : " + mode);
    }
  }

  /**
   * Without a filter, exactly one local IP must exist, and zero or several throw; with a filter,
   * HostTools.getIP decides.
   */
  private void setIp(String[] modes, ServerParams params) throws InvalidHostException {
    if (modes.length == 1) {
      String[] ips = HostTools.getAllIP();
      if (ips.length == 0) {
        throw new InvalidHostException("Can't get ip. Maybe no ip is set.");
      } else if (ips.length != 1) {
        moreThanOneException(ips, params.Name);
      }

      params.Host = ips[0];

    } else {
      String filter = modes[1];
      params.Host = HostTools.getIP(filter);
    }
  }

  private void setHostMap(String[] modes, ServerParams params) throws InvalidHostException {
    String name = null, filter = null;
    if (modes.length == 1) { // 获取当前hostname的ip
      name = HostTools.getHostName();
    }

    if (modes.length >= 2) {
      name = modes[1].trim();
      if (name.charAt(0) == '$') {
        name = HostTools.getHostName();
      }
    }

    if (modes.length >= 3) {
      filter = modes[2].trim();
    }

    String[] adds = HostTools.getAddress(name);
    if (filter == null) {
      if (adds.length != 1) {
        moreThanOneException(adds, name);
      } else {
        params.Host = adds[0];
      }
    } else {
      List<String> list = new ArrayList<String>();
      for (String ip : adds) {
        if (ip.startsWith(filter)) {
          list.add(ip);
        }
      }

      if (list.size() == 1) {
        params.Host = list.get(0);
      } else {
        if (list.size() == 0) {
          throw new InvalidHostException("Can't get the address for name=" + name
              + ",filter=" + filter);
        }

        moreThanOneException(list.toArray(new String[list.size()]), name);
      }
    }
  }

  /**
   * Always throws; the message lists every address, each followed by a comma.
   */
  private void moreThanOneException(Object[] adds, String name) throws InvalidHostException {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < adds.length; i++) {
      sb.append(adds[i]).append(",");
    }
    throw new InvalidHostException("More than one address in hosts about "
        + "'" + name + "' : " + sb);
  }

  /**
   * Each constant's toString is the name prefix findServerParam matches, ignoring case; UnKnown
   * keeps its default name.
   */
  public enum TYPE {
    UnKnown,
    Server   {public String toString() {return "SERVER";}},
    Client   {public String toString() {return "CLIENT";}},
    Regiser   {public String toString() {return "REGISTER";}};
  }

}
