/*
 * Drives DbCluster against the cluster_set table: it clears rows of earlier runs, writes rows as
 * if owned by another host with a chosen age, starts nodes through ClusterManager or through a
 * separate DbCluster, and checks start and stop events with ZkClusterTest.Recorder. The tests
 * share the database, so each uses its own server name beginning with DbTest.
 */
package com.app.common.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.app.common.TestEnv;
import com.app.common.db.DBPool;
import com.app.common.db.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * DbCluster's election through cluster_set on MariaDB, with a heartbeat of 1 s.
 */
class DbClusterTest {

	@BeforeAll
	static void clean() throws Exception {
		// Leftover rows and the trigger of an earlier run would change the election, so both go
		// before any test.
		sql("delete from cluster_set where servername like 'DbTest%'");
		sql("drop trigger if exists dbtest_refuse");
	}

	static void sql(String sql, Object... params) throws Exception {
		try (Connection con = DBUtils.getDatabaseConnection().getConnection();
				PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ps.executeUpdate();
		}
	}

	static TCluster row(String name) throws Exception {
		// The connection is closed by try-with-resources, since queryList leaves it open.
		try (Connection con = DBPool.instance("ATS_MYSQL", "control/DBPoolConfig.ini").getConnection()) {
			List<TCluster> rows = DBUtils.queryList("select * from cluster_set where servername=?", new Object[] { name },
					TCluster.class, con);
			// Null when the name has no row.
			return rows.isEmpty() ? null : rows.get(0);
		}
	}

	static ServerInfo node(String name, int port, int type) {
		ServerInfo si = new ServerInfo();
		si.setName(name);
		si.setHost("127.0.0.1");
		si.setPort(port);
		si.setType(type);
		si.atts.put("Cluster.DB.HeartPeriod", "1");
		return si;
	}

	/** A row of another host, updated the given seconds ago. */
	static void otherHost(String name, int secondsAgo) throws Exception {
		// Six values in the table's column order; the last is the current time minus secondsAgo,
		// so 0 gives a fresh row and 10 a stale one.
		sql("replace into cluster_set values(?,?,?,?,?,?)", name, "2", "otherhost", "1", "1",
				DbCluster.getFormatCurrentTimeAddSecond(DbCluster.getFormatCurrentTimeToMilSecond(), -secondsAgo));
	}

	@Test
	void firstNodeWritesTheRowAndStarts() throws Exception {
		ZkClusterTest.Recorder recorder = new ZkClusterTest.Recorder();
		ClusterManager.addServerListener("DB", recorder);
		// Type 1 takes no election here, and its start event is checked right away.
		ClusterManager.startServer("DB", node("DbTestOther", 7101, 1));
		assertEquals("[start:DbTestOther:7101]", recorder.events.toString());

		// Type 2 goes through the election, so its start is awaited.
		ClusterManager.startServer("DB", node("DbTestA", 7102, 2));
		assertTrue(TestEnv.waitFor(() -> recorder.events.contains("start:DbTestA:7102")));
		// Removed so nodes of later tests in the shared ClusterManager do not add to this
		// recorder.
		ClusterManager.removeServerListener("DB", recorder);
		TCluster row = row("DbTestA");
		assertEquals("127.0.0.1", row.ip);
		assertEquals("7102", row.port);
		assertEquals("1", row.stat);
	}

	/** A node of its own DbCluster, as in another process. */
	static ZkClusterTest.Recorder startNode(ServerInfo si) throws Exception {
		ZkClusterTest.Recorder recorder = new ZkClusterTest.Recorder();
		// A separate DbCluster, not ClusterManager's, so its node competes for the row as another
		// process would.
		DbCluster cluster = new DbCluster();
		cluster.addServerListener(recorder);
		cluster.startServer(si);
		return recorder;
	}

	@Test
	void freshRowOfAnotherHostKeepsTheNodeStandby() throws Exception {
		otherHost("DbTestB", 0);
		ZkClusterTest.Recorder recorder = startNode(node("DbTestB", 7103, 2));
		// Longer than one heartbeat, so a start would already have been recorded.
		Thread.sleep(1500);
		assertTrue(recorder.events.isEmpty());
		assertEquals("otherhost", row("DbTestB").ip);
	}

	@Test
	void staleRowIsTakenOverAndTheFormerOwnerStops() throws Exception {
		// Ten seconds old, so the row counts as stale and the node may take it over.
		otherHost("DbTestC", 10);
		ZkClusterTest.Recorder recorder = startNode(node("DbTestC", 7104, 2));
		assertTrue(TestEnv.waitFor(() -> recorder.events.contains("start:DbTestC:7104")));
		assertEquals("7104", row("DbTestC").port);

		// Written again until seen, since a heartbeat running at that moment may write over it.
		for (int i = 0; i < 100 && !recorder.events.contains("stop:DbTestC:7104"); i++) {
			// A fresh row of another host again should make the running node stop.
			otherHost("DbTestC", 0);
			Thread.sleep(200);
		}
		assertTrue(recorder.events.contains("stop:DbTestC:7104"));
	}

	@Test
	void aTakeoverThatCannotBeWrittenLeavesTheNodeStandby() throws Exception {
		otherHost("DbTestD", 10);
		// Through a plain connection: the pool's SQL filter does not parse a trigger body.
		try (Connection con = DBPool.instance("ATS_MYSQL", "control/DBPoolConfig.ini").getLongConnection();
				Statement st = con.createStatement()) {
			// The trigger raises SQLSTATE 45000 on any update of this name's row, so the takeover
			// write fails.
			st.execute("create trigger dbtest_refuse before update on cluster_set for each row "
					+ "if new.servername = 'DbTestD' then signal sqlstate '45000'; end if");
		}
		try {
			ZkClusterTest.Recorder recorder = startNode(node("DbTestD", 7105, 2));
			Thread.sleep(1500);
			assertTrue(recorder.events.isEmpty());
		} finally {
			// Dropped in finally so a failed assertion does not leave the trigger behind.
			sql("drop trigger dbtest_refuse");
		}
	}
}
