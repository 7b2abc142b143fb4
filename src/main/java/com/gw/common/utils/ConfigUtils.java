package com.gw.common.utils;

import com.app.common.cluster.ServerInfo;
import com.app.common.config.ATSROOTConfig;
import com.app.common.config.PropertiesHelper;
import com.app.common.config.RegisterParams;
import com.app.common.config.ServerParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads server entries of the config that ATSROOTConfig loads ($BACKEND_ROOT/control/ATSConfig.ini).
 */
public class ConfigUtils {

	/**
	 * The node name is the entry's ServiceName, else its Name. The REGISTER entries of
	 * RegisterServerList become Cluster.Zookeeper.Hosts; the config's Cluster.* keys are copied
	 * as they are. A missing Host throws IOException.
	 */
	public static ServerInfo getServerInfo(String serverKey) throws IOException {
		PropertiesHelper config = ATSROOTConfig.getATSROOTConfig();
		ServerParams params = config.findServerParam(serverKey);
		ServerInfo si = new ServerInfo();
		si.setName(StringUtils.isNotBlank(params.ServiceName) ? params.ServiceName : params.Name);
		si.setHost(params.Host);
		si.setPort(params.Port);
		si.setType(params.RegType);
		si.setRegisterEnable(params.RegisterEnable);
		List<String> hosts = new ArrayList<String>();
		for (RegisterParams reg : params.RegisterConfigs) {
			hosts.add(reg.Host + ":" + reg.Port);
		}
		si.atts.put("Cluster.Zookeeper.Hosts", String.join(",", hosts));
		// Copied after the hosts, so a Cluster.Zookeeper.Hosts key in the config replaces the
		// value built above.
		for (String key : config.stringPropertyNames()) {
			if (key.startsWith("Cluster.")) {
				si.atts.put(key, config.getProperty(key));
			}
		}
		return si;
	}

	/**
	 * The "serverKey.LBType" entry, e.g. SERVER.quote.LBType=Router; null when absent.
	 */
	public static String getLBType(String serverName) {
		// The key is the name plus ".LBType", read as it is without trimming.
		return ATSROOTConfig.getATSROOTConfig().getProperty(serverName + ".LBType");
	}

	/**
	 * The ProtoVersion entry, 1 when absent.
	 */
	public static int getProtoVersion() {
		// The value is trimmed; text that is not a number throws NumberFormatException.
		return Integer.parseInt(ATSROOTConfig.getATSROOTConfig().getProperty("ProtoVersion", "1").trim());
	}
}
