/*
 * Checks how PropertiesHelper and ConfigUtils read server, client, register and DB entries, both
 * from the shipped control files and from small property texts built in memory. It covers host
 * modes, defaults, the IOException messages for missing or incomplete settings, and the path
 * helpers.
 */
package com.app.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.app.common.cluster.ServerInfo;
import com.gw.common.utils.ConfigUtils;
import com.gw.common.utils.HostTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class ConfigTest {

	static PropertiesHelper config(String text) throws IOException {
		// Each test gets its own entries loaded from text, without touching the shipped files.
		PropertiesHelper ps = new PropertiesHelper();
		ps.load(new ByteArrayInputStream(text.getBytes()));
		return ps;
	}

	@Test
	void shippedConfigGivesServersRegistryAndDbParams() throws Exception {
		ServerParams server = ATSROOTConfig.getATSROOTConfig().findServerParam("SERVER.AMQIIIServerAdapter");
		assertEquals("ServerParams={AMQIIIServerAdapter=127.0.0.1:9601,1,1,true,REGISTER.xxx1[zk1=127.0.0.1:2181;]}",
				PropertiesHelper.printParmas(server));

		ServerInfo si = ConfigUtils.getServerInfo("SERVER.AMQIIIServerAdapter");
		assertEquals("ServerInfo [name=AMQIIIServerAdapter, host=127.0.0.1, port=9601]", si.toString());
		// The type read from the config is 1.
		assertEquals(1, si.getType());
		assertEquals("127.0.0.1:2181", si.atts.get("Cluster.Zookeeper.Hosts"));
		assertEquals("5", si.atts.get("Cluster.DB.HeartPeriod"));
		// The entry has no LBType, so null comes back.
		assertNull(ConfigUtils.getLBType("SERVER.AMQIIIServerAdapter"));
		assertEquals(1, ConfigUtils.getProtoVersion());

		// DBPoolConfig.ini takes the server entries in through @include.
		PropertiesHelper db = new PropertiesHelper();
		db.load("./control/DBPoolConfig.ini");
		assertEquals("com.mysql.jdbc.Driver", db.findDBParam("JDBC.ATSDB1").Driver);
		// A SERVICENAME entry with no Driver gives an empty string. A prefix the helper does not
		// handle gives null.
		assertEquals("", db.findDBParam("SERVICENAME.PBOX").Driver);
		assertNull(db.findDBParam("OTHER.X"));
		assertEquals(9602, db.findClientParam("CLIENT.xxx").Port);
		assertEquals(2181, db.findRegisterParams().get(0).Port);
	}

	@Test
	void hostModes() throws Exception {
		// Five cases. Mode "host" swaps x for the local host name and keeps port 9000.
		// "hostmap:localhost:127." turns a bare port into 127.0.0.1. An unknown mode is an error.
		// A host without a port gets 80. A port that is not a number is an error.
		PropertiesHelper ps = config("SERVER.a.Host=x:9000\nSERVER.a.HostMode=host\n"
				+ "SERVER.b.Host=9001\nSERVER.b.HostMode=hostmap:localhost:127.\n"
				+ "SERVER.c.Host=9002\nSERVER.c.HostMode=bogus\n"
				+ "SERVER.d.Host=somehost\n"
				+ "SERVER.e.Host=h:abc\n");
		assertEquals(HostTools.getHostName(), ps.findServerParam("SERVER.a").Host);
		assertEquals(9000, ps.findServerParam("SERVER.a").Port);
		assertEquals("127.0.0.1", ps.findServerParam("SERVER.b").Host);
		assertTrue(assertThrows(IOException.class, () -> ps.findServerParam("SERVER.c")).getMessage()
				.contains("Unknown host mode : bogus"));
		assertEquals(80, ps.findServerParam("SERVER.d").Port);
		assertTrue(assertThrows(IOException.class, () -> ps.findServerParam("SERVER.e")).getMessage()
				.startsWith("SERVER.e.Host format is invalid"));
	}

	@Test
	void missingHostAndIncompleteRegistrationAreErrors() throws Exception {
		// Each entry stops at a different registration check: b has no ServiceName, c has no
		// RegisterServerList, and d has both but no valid RegType or LBFactor.
		PropertiesHelper ps = config("SERVER.b.Host=h:1\nSERVER.b.RegisterEnable=yes\n"
				+ "SERVER.c.Host=h:1\nSERVER.c.RegisterEnable=1\nSERVER.c.ServiceName=c\n"
				+ "SERVER.d.Host=h:1\nSERVER.d.RegisterEnable=true\nSERVER.d.ServiceName=d\nSERVER.d.RegisterServerList=REGISTER.r\n"
				+ "REGISTER.r.Host=127.0.0.1:2181\n");
		assertEquals("SERVER.a.Host is empty, MUST set it.",
				assertThrows(IOException.class, () -> ps.findServerParam("SERVER.a")).getMessage());
		assertEquals("RegisterEnable is set. But no ServiceName - SERVER.b",
				assertThrows(IOException.class, () -> ps.findServerParam("SERVER.b")).getMessage());
		assertEquals("RegisterEnable is set. But no RegisterServerList - SERVER.c",
				assertThrows(IOException.class, () -> ps.findServerParam("SERVER.c")).getMessage());
		assertEquals("RegType or LBFactor is invalid when RegisterEnable is set. - SERVER.d",
				assertThrows(IOException.class, () -> ps.findServerParam("SERVER.d")).getMessage());
		// An OTHER entry with no Host raises no error and gets the default port of 80.
		assertEquals(80, ps.findServerParam("OTHER.x").Port);
	}

	@Test
	void paths() {
		// The base and the relative path are joined with one slash, and "./" is dropped. With an
		// empty base the result starts with "./".
		assertEquals("/opt/ats/control/a.ini", PropertiesHelper.getFullPath("/opt/ats/", "./control/a.ini"));
		assertEquals("/opt/ats/control/a.ini", PropertiesHelper.getFullPath("/opt/ats", "control/a.ini"));
		assertEquals("./control/a.ini", PropertiesHelper.getFullPath("", "/control/a.ini"));
		// A known system property is replaced, while an unknown ${nope} is left as written.
		assertEquals(System.getProperty("user.home") + "/x/${nope}",
				PropertiesHelper.getRealPath("${user.home}/x/${nope}"));
	}
}
