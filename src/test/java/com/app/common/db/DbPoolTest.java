/*
 * Runs DBPool and ClickHouseDBPool against live databases, using the shipped DB config. It covers
 * default and named sources, long connections, unknown names and closeAll. It also checks the
 * defaults from readConfig and a bean's round trip through DynamicSql and the DBUtils insert,
 * update and query.
 */
package com.app.common.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The pools on the MariaDB and ClickHouse that scripts/test.sh starts, with the shipped config.
 */
class DbPoolTest {
	static final String CONFIG = "control/DBPoolConfig.ini";

	static int selectOne(Connection con) throws SQLException {
		// The connection passed in is closed along with the statement and the result set, so each
		// call gives back the connection it was handed.
		try (Connection c = con; Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select 1")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void dbPoolGivesDefaultNamedAndLongConnections() throws Exception {
		DBPool pool = DBPool.instance("ATS_MYSQL", CONFIG);
		assertEquals(1, selectOne(pool.getConnection()));
		// ATS_MYSQL2 has no data source until the first getConnection by that name creates one.
		assertNull(pool.getDataSource("ATS_MYSQL2"));
		assertEquals(1, selectOne(pool.getConnection("ATS_MYSQL2")));
		assertNotNull(pool.getDataSource("ATS_MYSQL2"));
		assertEquals(1, selectOne(pool.getLongConnection()));
		assertEquals(1, selectOne(pool.getLongConnection("ATS_MYSQL2")));

		// For an unknown name, getConnection and getDataSource give null, but getLongConnection
		// throws.
		assertNull(pool.getConnection("NOPE"));
		assertNull(pool.getDataSource("NOPE"));
		assertThrows(SQLException.class, () -> pool.getLongConnection("NOPE"));
		Connection con = pool.getConnection();
		// freeConnection closes the connection.
		pool.freeConnection(con);
		assertEquals(true, con.isClosed());
	}

	@Test
	void closeAllClosesTheOpenSources() throws Exception {
		DBPool pool = new DBPool("ATS_MYSQL", CONFIG);
		assertEquals(1, selectOne(pool.getConnection()));
		pool.closeAll();
		// After closeAll, getConnection throws instead of opening a new source.
		assertThrows(SQLException.class, () -> pool.getConnection());
	}

	@Test
	void clickHousePoolOnClickHouse() throws Exception {
		ClickHouseDBPool pool = ClickHouseDBPool.instance("ATS_CLICKHOUSE", CONFIG);
		assertEquals(1, selectOne(pool.getConnection()));
		assertEquals(1, selectOne(pool.getLongConnection()));
		assertNotNull(pool.getDataSource("ATS_CLICKHOUSE"));
		assertNull(pool.getConnection("NOPE"));
		assertThrows(SQLException.class, () -> pool.getLongConnection("NOPE"));

		ClickHouseDBPool other = new ClickHouseDBPool("ATS_CLICKHOUSE", CONFIG);
		other.closeAll();
		assertThrows(SQLException.class, () -> other.getConnection());
	}

	@Test
	void readConfigKeepsDefaultsForMissingKeys() throws Exception {
		List<DBPoolParam> params = DBUtils.readConfig(CONFIG);
		// Three entries: the first is the default. The third shows defaults for the keys it leaves
		// out, 0 for DBAsyncInsert and "" for Passwd.
		assertEquals(3, params.size());
		assertEquals(true, params.get(0).isDefault);
		assertEquals(5, params.get(0).MaxCount);
		assertEquals(3, params.get(1).MaxCount);
		assertEquals(0, params.get(2).DBAsyncInsert);
		assertEquals("", params.get(2).Passwd);
	}

	/**
	 * The public fields are matched by name to the table columns.
	 */
	public static class Row {
		public String id;
		public String name;
		public Integer amount;
	}

	@Test
	void dbUtilsInsertUpdateAndQuery() throws Exception {
		assertEquals("update t_row set name=?,amount=? where id=?",
				DynamicSql.generateUpdate(Row.class, "t_row", new String[] { "ID" }).sql);
		Hashtable<String, String> inline = new Hashtable<String, String>();
		// An inline value is written into the SQL text instead of a "?" placeholder.
		inline.put("amount", "0");
		assertEquals("insert into t_row(id,name,amount) values(?,?,0)", DynamicSql.generateInsert(new Row(), "t_row", inline).sql);
		// Without inline values, all three fields become parameters.
		assertEquals(3, DynamicSql.generateInsert(new Row(), "t_row").fields.length);
		try (Connection con = DBPool.instance("ATS_MYSQL", CONFIG).getConnection()) {
			try (Statement st = con.createStatement()) {
				// The table is created if it is missing and then emptied, so inserting r1 cannot
				// clash with an earlier run.
				st.execute("create table if not exists t_row (id varchar(32) primary key, name varchar(64), amount int)");
				st.execute("delete from t_row");
			}
			Row row = new Row();
			row.id = "r1";
			row.name = "a";
			row.amount = 5;
			assertEquals(1, DBUtils.insert(row, "t_row", con));
			// The apostrophe goes through as a bound parameter and comes back unchanged.
			row.name = "it's b";
			assertEquals(1, DBUtils.updateObject(row, "t_row", new String[] { "id" }, con));
			List<Row> rows = DBUtils.queryList("select * from t_row where id=?", new Object[] { "r1" }, Row.class, con);
			assertEquals(1, rows.size());
			assertEquals("it's b", rows.get(0).name);
			assertEquals(5, rows.get(0).amount);
		}
		// The result is built with 3 slots. Adding batches of {1,2} and {3} fills them in order.
		UpdateListResult result = new UpdateListResult(3);
		result.add(new int[] { 1, 2 });
		result.add(new int[] { 3 });
		assertArrayEquals(new int[] { 1, 2, 3 }, result.getResults());
	}
}
